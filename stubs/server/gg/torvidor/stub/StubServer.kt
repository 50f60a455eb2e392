// Stand-in for every host the app talks to (the app rewrites https://HOST/PATH?Q to
// http://127.0.0.1:PORT/HOST/PATH?Q); this file also stands in for the release-manifest host and
// the game's file hosts, serving files it generates at start with sha1s and sizes it computes.
package gg.torvidor.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Random
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class StubServer(port: Int = 0) {
    private val seer = SeerApi()
    private val signIn = GameSignIn()
    private val files = GameFiles()
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { handle(it) }
        executor = pool
        start()
    }
    val port: Int = http.address.port
    val base = "http://127.0.0.1:${this.port}"
    @Volatile var filesDown = false

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    // Test hooks: expire all Seer access tokens issued so far; hand-off codes a user got; set presence.
    fun expireAccessTokens() = seer.expireAccessTokens()
    fun handoffCodes(username: String): List<String> = seer.handoffCodes(username)
    fun setPresence(username: String, status: String, server: String? = null) = seer.setPresence(username, status, server)

    private fun handle(ex: HttpExchange) {
        val r = try {
            val raw = ex.requestURI.rawPath
            val cut = raw.indexOf('/', 1).let { if (it < 0) raw.length else it }
            val c = Call(ex, raw.substring(1, cut), raw.substring(cut).ifEmpty { "/" })
            when (c.host) {
                SeerApi.HOST -> seer.route(c)
                in GameSignIn.HOSTS -> signIn.route(c)
                in GameFiles.HOSTS -> if (filesDown) Reply(503, ByteArray(0), "text/plain") else files.route(c)
                GameFiles.RELEASES -> files.route(c)
                else -> null
            } ?: err(404, "not_found", "Nothing here.")
        } catch (e: JSONException) {
            err(400, "bad_request", "The request body isn't valid JSON.")
        } catch (e: Exception) {
            err(500, "server_error", "Something went wrong: $e")
        }
        (r.headers + ("Content-Type" to r.type)).forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.sendResponseHeaders(r.status, if (r.body.isEmpty()) -1 else r.body.size.toLong())
        ex.responseBody.use { it.write(r.body) }
    }
}

fun main(args: Array<String>) {
    val s = StubServer(args.firstOrNull()?.toIntOrNull() ?: 8787)
    println("Stub server on ${s.base}")
    Thread.currentThread().join()
}

internal class Call(ex: HttpExchange, val host: String, val path: String) {
    val method: String = ex.requestMethod
    val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
    val query = params(ex.requestURI.rawQuery)
    val form by lazy { params(body) }
    val json by lazy { if (body.isBlank()) JSONObject() else JSONObject(body) }
    val bearer = ex.requestHeaders.getFirst("Authorization")
        ?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()
}

internal class Reply(val status: Int, val body: ByteArray, val type: String, val headers: Map<String, String> = emptyMap())

internal fun json(status: Int, o: Any) = Reply(status, o.toString().toByteArray(), "application/json; charset=utf-8")
internal fun ok(o: Any) = json(200, o)
internal fun err(status: Int, code: String, message: String) = json(status, jo("error" to code, "message" to message))
internal fun redirect(to: String) = Reply(302, ByteArray(0), "text/plain", mapOf("Location" to to))
internal fun html(status: Int, title: String, body: String) = Reply(
    status,
    ("<!doctype html><html><head><meta charset=utf-8><meta name=viewport content=\"width=device-width\">" +
        "<title>$title</title></head><body><h1>$title</h1>$body</body></html>").toByteArray(),
    "text/html; charset=utf-8",
)

internal fun jo(vararg p: Pair<String, Any?>) = JSONObject().apply { for ((k, v) in p) put(k, v ?: JSONObject.NULL) }
internal fun ja(items: Iterable<Any?>) = JSONArray().apply { items.forEach { put(it ?: JSONObject.NULL) } }
internal fun JSONObject.str(k: String): String? = if (isNull(k)) null else optString(k)

internal fun params(s: String?): Map<String, String> = s.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
    val i = it.indexOf('=')
    if (i < 0) dec(it) to "" else dec(it.substring(0, i)) to dec(it.substring(i + 1))
}
internal fun dec(s: String): String = URLDecoder.decode(s, Charsets.UTF_8)
internal fun enc(s: String): String = URLEncoder.encode(s, Charsets.UTF_8)
internal fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

internal val rng = SecureRandom()
internal fun token(bytes: Int = 24): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(rng::nextBytes))
internal fun sha1(b: ByteArray) = MessageDigest.getInstance("SHA-1").digest(b).joinToString("") { "%02x".format(it) }
internal fun now() = System.currentTimeMillis()

/** Release manifest and game files, generated once at start. Keys are "host/path". */
internal class GameFiles {
    companion object {
        const val RELEASES = "api.releases.example"
        val HOSTS = setOf("piston-meta.mojang.com", "piston-data.mojang.com", "resources.download.minecraft.net")
        private const val META = "piston-meta.mojang.com"
    }

    private val files = HashMap<String, ByteArray>()

    init {
        val rnd = Random(26)
        fun noise(head: String, n: Int) = head.toByteArray(Charsets.ISO_8859_1) + ByteArray(n).also(rnd::nextBytes)
        val blobs = linkedMapOf(
            "minecraft/lang/en_us.json" to jo("menu.quit" to "Quit Game").toString().toByteArray(),
            "minecraft/sounds/ambient/cave/cave1.ogg" to noise("OggS", 700),
            "minecraft/textures/block/stone.png" to noise("\u0089PNG\r\n", 300),
        )
        val objects = JSONObject()
        for ((name, b) in blobs) {
            val h = sha1(b)
            files["resources.download.minecraft.net/${h.take(2)}/$h"] = b
            objects.put(name, jo("hash" to h, "size" to b.size))
        }
        val index = jo("objects" to objects).toString().toByteArray()
        val indexUrl = publish(META, "/v1/packages/%s/26.json", index)
        val versions = listOf("26.3", "26.2", "26.1").map { id ->
            val jar = clientJar(id)
            val jarUrl = publish("piston-data.mojang.com", "/v1/objects/%s/client.jar", jar)
            // Real version files also carry libraries, mainClass and launch arguments; this one
            // holds only what is needed to fetch the asset index and the client jar.
            val v = jo(
                "id" to id, "type" to "release", "assets" to "26",
                "assetIndex" to jo("id" to "26", "sha1" to sha1(index), "size" to index.size, "totalSize" to blobs.values.sumOf { it.size }, "url" to indexUrl),
                "downloads" to jo("client" to jo("sha1" to sha1(jar), "size" to jar.size, "url" to jarUrl)),
            ).toString().toByteArray()
            // Real manifest entries also give time, releaseTime and complianceLevel; these give
            // only id, type, url and sha1.
            jo("id" to id, "type" to "release", "url" to publish(META, "/v1/packages/%s/$id.json", v), "sha1" to sha1(v))
        }
        files["$META/mc/game/version_manifest_v2.json"] =
            jo("latest" to jo("release" to "26.3", "snapshot" to "26.3"), "versions" to ja(versions)).toString().toByteArray()
        val releases = listOf("26.1", "26.2", "26.3").map { jo("product" to "client", "target" to "android", "arch" to "aarch64", "minecraft_version" to it) } +
            jo("product" to "client", "target" to "windows", "arch" to "x86_64", "minecraft_version" to "26.3")
        files["$RELEASES/v1/releases/stable/manifest"] = jo("payload" to jo("releases" to ja(releases)).toString()).toString().toByteArray()
    }

    private fun publish(host: String, pattern: String, b: ByteArray): String {
        val path = pattern.format(sha1(b))
        files[host + path] = b
        return "https://$host$path"
    }

    private fun clientJar(id: String): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            listOf(
                "assets/minecraft/lang/en_us.json" to jo("menu.play" to "Play $id").toString(),
                "data/minecraft/recipe/torch.json" to jo("type" to "crafting_shaped").toString(),
                "pack.mcmeta" to jo("pack" to jo("pack_format" to 70)).toString(),
                "version.json" to jo("id" to id, "name" to id).toString(),
                "net/game/Main.class" to "\u00ca\u00fe\u00ba\u00be",
            ).forEach { (name, text) ->
                z.putNextEntry(ZipEntry(name).apply { time = 1767225600000L })
                z.write(text.toByteArray(Charsets.ISO_8859_1))
                z.closeEntry()
            }
        }
        return out.toByteArray()
    }

    fun route(c: Call): Reply? = files[c.host + c.path]?.takeIf { c.method == "GET" }
        ?.let { Reply(200, it, if (c.path.endsWith(".jar") || c.host in HOSTS.drop(2)) "application/octet-stream" else "application/json") }
}
