/*
 * Prepares game files in app storage. supportedVersions merges a remote release list with the
 * built-in version, and install fetches the version JSON, asset index, hash-named asset objects
 * and client jar, reusing files whose hash or size already match. Progress goes through one
 * callback, fed by an AtomicLong byte counter that parallel downloads share. The jar is unpacked
 * into a staging tree, renamed into place and stamped, and only then is the bundled overlay zip
 * copied over it. writeOptions edits options.txt on its own.
 */
package gg.torvidor.client

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

/** Downloads/extracts everything Minecraft needs into app storage. */
class Installer(private val context: Context) {
    val gameDir: File = File(context.filesDir, ".seerclient")
    val assetsDir: File = File(gameDir, "assets")

    /** Per-version directory, so multiple installed versions never collide. */
    fun versionDir(mc: String) = File(gameDir, "versions/$mc")

    /** Resource-pack root for a version (Mojang files + Seer overlay). */
    fun resourcesDir(mc: String) = File(versionDir(mc), "resources")

    /** Playable versions: stable-manifest Android releases, newest first. */
    fun supportedVersions(): List<String> {
        // A set, so a version listed by several matching releases, or equal to the built-in one,
        // appears once.
        val found = mutableSetOf<String>()
        // Any failure here, whether network, status or JSON, is swallowed and leaves only the
        // built-in version.
        runCatching {
            val m = Http.get("https://api.releases.example/v1/releases/stable/manifest")
            if (m.ok) {
                // The payload field holds a JSON document encoded as a string, so it is parsed a
                // second time.
                val releases = JSONObject(JSONObject(m.body).getString("payload"))
                    .optJSONArray("releases")
                if (releases != null) {
                    for (i in 0 until releases.length()) {
                        val r = releases.getJSONObject(i)
                        // Missing fields read as empty strings, so such entries fail the filter.
                        if (r.optString("product") == "client" && r.optString("target") == "android" &&
                            r.optString("arch") == "aarch64") {
                            val v = r.optString("minecraft_version")
                            if (v.isNotEmpty()) found += v
                        }
                    }
                }
            }
        }
        found += BuildConfig.MC_VERSION // always offered, even when the manifest is unreachable
        // Swapping the arguments reverses the order, so 1.21.4 sorts before 1.21 and then 1.20.6.
        return found.sortedWith { a, b -> compareVersions(b, a) } // newest first
    }

    /**
     * Compares dot-separated parts as numbers, padding with 0, so 1.21 equals 1.21.0 and 1.9 <
     * 1.10 because 9 < 10. A part that is not a number counts as 0.
     */
    private fun compareVersions(a: String, b: String): Int {
        val pa = a.split('.').map { it.toIntOrNull() ?: 0 }
        val pb = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val c = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    /** Download the Minecraft [mc] assets for this version. Skips files already present. */
    suspend fun install(mc: String, progress: (Progress) -> Unit): Installed = withContext(Dispatchers.IO) {
        data class Job(val hash: String, val size: Long)

        // Total is 0 until the sizes are known.
        progress(Progress("Version manifest", 0, 0))
        val vdir = versionDir(mc).apply { mkdirs() }
        val cached = File(vdir, "$mc.json")
        val version = try {
            val m = Http.get(VERSION_MANIFEST)
            // Throwing IOException sends control to the fallback below, which uses the cached
            // JSON.
            if (!m.ok) throw IOException("piston-meta ${m.status}")
            val versions = JSONObject(m.body).getJSONArray("versions")
            val entry = (0 until versions.length())
                .map { versions.getJSONObject(it) }
                .firstOrNull { it.getString("id") == mc }
                ?: throw IOException("Mojang has no Minecraft version $mc")
            // The cached version JSON is fetched again only when it is missing or its SHA-1
            // differs from the manifest entry.
            if (!cached.isFile || Http.sha1(cached) != entry.getString("sha1")) {
                Http.download(entry.getString("url"), cached, entry.getString("sha1"))
            }
            JSONObject(cached.readText())
        } catch (e: IOException) {
            // Offline fallback for an already-installed version.
            if (cached.isFile) JSONObject(cached.readText()) else throw e
        }
        val assetIndexRef = version.getJSONObject("assetIndex")
        // The index id becomes a path segment (indexes/<id>.json): reject path traversal.
        val assetIndex = assetIndexRef.getString("id")
        if (assetIndex.isEmpty() || '/' in assetIndex || '\\' in assetIndex || ".." in assetIndex) {
            throw IOException("bad asset index id")
        }
        val indexFile = File(assetsDir, "indexes/$assetIndex.json")
        if (!indexFile.isFile || Http.sha1(indexFile) != assetIndexRef.getString("sha1")) {
            Http.download(assetIndexRef.getString("url"), indexFile, assetIndexRef.getString("sha1"))
        }
        // Maps each asset name to an object holding its hash and size.
        val objects = JSONObject(indexFile.readText()).getJSONObject("objects")

        // Objects are hash-keyed, so many names share one blob: dedupe.
        val seen = HashSet<String>()
        val jobs = mutableListOf<Job>()
        objects.keys().forEach { name ->
            val o = objects.getJSONObject(name)
            val hash = o.getString("hash")
            // Requires exactly 40 lowercase hex characters, which keeps the two-character
            // directory prefix and the file name well-formed. seen.add returns false for a
            // repeated hash, so each blob is queued once.
            if (!hash.isHex(40) || !seen.add(hash)) return@forEach
            val size = o.getLong("size")
            val out = File(assetsDir, "objects/${hash.substring(0, 2)}/$hash")
            // Existing objects are checked by length only, not rehashed.
            if (!out.isFile || out.length() != size) jobs.add(Job(hash, size))
        }

        val clientJar = version.getJSONObject("downloads").getJSONObject("client")
        // Stamp = layout version + jar sha1; resources are re-extracted when either changes.
        val resourcesStamp = "$EXTRACT_LAYOUT:${clientJar.getString("sha1")}"
        val stamp = File(resourcesDir(mc), ".extracted")
        val needResources = !stamp.isFile || stamp.readText().trim() != resourcesStamp
        // Counts only bytes still to fetch. The jar size is added only when resources must be
        // extracted.
        val total = jobs.sumOf { it.size } + if (needResources) clientJar.getLong("size") else 0L
        // Shared by all download coroutines, so updates must be atomic.
        val done = AtomicLong(0)
        fun report(stage: String) = progress(Progress(stage, done.get(), total))

        report("Assets")
        // One coroutine is launched per job, but at most PARALLEL (8) download at once.
        val gate = Semaphore(PARALLEL)
        coroutineScope {
            jobs.map { job ->
                async(Dispatchers.IO) {
                    gate.withPermit {
                        val out = File(assetsDir, "objects/${job.hash.substring(0, 2)}/${job.hash}")
                        // Byte counts passed to the callback are added to done. Progress is
                        // reported once per finished object.
                        Http.download("$RESOURCES/${job.hash.substring(0, 2)}/${job.hash}", out, job.hash) {
                            done.addAndGet(it)
                        }
                        report("Assets")
                    }
                }
            }.awaitAll()
        }

        if (needResources) {
            val jar = File(vdir, "client.jar")
            // A leftover jar is reused when its SHA-1 still matches.
            if (!jar.isFile || Http.sha1(jar) != clientJar.getString("sha1")) {
                Http.download(clientJar.getString("url"), jar, clientJar.getString("sha1")) { n ->
                    done.addAndGet(n)
                    report("Game resources")
                }
            }
            report("Extracting")
            extract(jar, resourcesDir(mc), resourcesStamp)
            // Only the extracted tree is kept, so a later re-extraction downloads the jar again.
            jar.delete()
        }

        // Patch in Seer's resources (bundled in the APK) over Mojang's.
        overlaySeerResources(resourcesDir(mc))

        report("Ready")
        // Reports the validated index id.
        Installed(assetIndex)
    }

    /** Extract only pack-relevant entries into an atomic staging tree, then swap. */
    private fun extract(jar: File, out: File, stamp: String) {
        // Staging sits beside the target, so the final renameTo stays within one directory.
        val staging = File("${out.path}.partial")
        // Clears leftovers from an interrupted earlier run.
        staging.deleteRecursively()
        staging.mkdirs()
        // The trailing separator stops a sibling path that merely shares the prefix from passing
        // the check.
        val stagingRoot = staging.canonicalPath + File.separator
        jar.inputStream().buffered().let(::ZipInputStream).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                if (entry.isDirectory) continue
                val name = entry.name
                // Keeps only these entries and drops everything else in the jar.
                val keep = name.startsWith("assets/") || name.startsWith("data/") ||
                    name == "pack.mcmeta" || name == "version.json"
                if (!keep) continue
                val target = File(staging, name)
                // Skips entries whose resolved path leaves staging, such as names containing ../
                // segments.
                if (!target.canonicalPath.startsWith(stagingRoot)) continue
                target.parentFile?.mkdirs()
                FileOutputStream(target).use(zip::copyTo)
            }
        }
        // The old tree goes first because renameTo onto an existing directory can fail.
        out.deleteRecursively()
        if (!staging.renameTo(out)) throw IOException("cannot move extracted resources")
        // The stamp is written last, so an interruption before this point leaves no stamp and the
        // next install extracts again.
        File(out, ".extracted").writeText(stamp)
    }

    /** Patch Seer's resources over Mojang's (from the bundled seer_resources.zip). */
    private fun overlaySeerResources(out: File) {
        // The app's last update time, so the overlay is applied again after each app update and
        // otherwise skipped. extract replaces the whole tree, which removes the marker and forces
        // a reapply.
        val stamp = context.packageManager.getPackageInfo(context.packageName, 0)
            .lastUpdateTime.toString()
        val marker = File(out, ".seer-overlay")
        if (marker.isFile && marker.readText().trim() == stamp) return // already applied
        val root = out.canonicalPath + File.separator
        context.assets.open("seer_resources.zip").buffered().let(::ZipInputStream).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                if (entry.isDirectory) continue
                val target = File(out, entry.name)
                // The same containment check as in extract.
                if (!target.canonicalPath.startsWith(root)) continue
                target.parentFile?.mkdirs()
                FileOutputStream(target).use(zip::copyTo)
            }
        }
        // Written only after every entry is copied, so a partial overlay is retried.
        marker.writeText(stamp)
    }

    /** options.txt: keep existing lines, replace render distance and GUI scale; a new file gets defaults. */
    fun writeOptions(rd: Int, guiScale: Int) {
        gameDir.mkdirs()
        val options = File(gameDir, "options.txt")
        // Existing lines are kept except the two keys being replaced.
        val lines = if (options.isFile)
            options.readLines().filter { !it.startsWith("renderDistance:") && !it.startsWith("guiScale:") }
        else
            listOf("simulationDistance:6", "maxFps:60", "tutorialStep:none")
        // The new values are appended. With an existing file holding renderDistance:12, that line
        // is dropped and renderDistance:rd goes at the end. A new file gets the three defaults
        // plus the two keys.
        val out = lines + "renderDistance:$rd" + "guiScale:$guiScale"
        options.writeText(out.joinToString("\n") + "\n")
    }

    /**
     * Only lowercase hex passes, so uppercase digits are rejected.
     */
    private fun String.isHex(len: Int) = length == len && all { it in '0'..'9' || it in 'a'..'f' }

    /**
     * Byte counts. Total can be 0 when nothing needs downloading.
     */
    data class Progress(val stage: String, val done: Long, val total: Long)

    data class Installed(val assetIndex: String)

    companion object {
        const val PARALLEL = 8
        // Bump when the extractor's tree shape changes so installs re-extract.
        const val EXTRACT_LAYOUT = 2
        const val RESOURCES = "https://resources.download.minecraft.net"
        const val VERSION_MANIFEST = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json"
    }
}
