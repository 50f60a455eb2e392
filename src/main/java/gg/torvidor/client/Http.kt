/*
 * Makes blocking HTTP calls over HttpURLConnection. open builds a configured connection, get and
 * the post helpers send the request, and read gathers the status and body into a Response and then
 * disconnects. download streams a file into a temporary .part path while hashing it, moves it into
 * place only when the SHA-1 matches, and retries failed attempts. sha1 hashes a local file in the
 * same lowercase hex form, so the two results compare directly.
 */
package gg.torvidor.client

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest

/**
 * Small synchronous HTTP helpers.
 */
object Http {
    class Response(val status: Int, val body: String) {
        val ok get() = status in 200..299
    }

    /**
     * The debug.seer.http system property (e.g. http://127.0.0.1:8787) sends every https request to
     * that server instead, with the original host as the first path segment.
     */
    fun target(url: String): String {
        val local = System.getProperty("debug.seer.http")
        return if (local.isNullOrEmpty() || !url.startsWith("https://")) url else "$local/${url.removePrefix("https://")}"
    }

    private fun open(url: String, method: String, headers: Map<String, String>): HttpURLConnection =
        (URL(target(url)).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("User-Agent", "SeerClient-Android/${BuildConfig.VERSION_NAME}")
            for ((k, v) in headers) setRequestProperty(k, v)
        }

    private fun read(c: HttpURLConnection): Response {
        val status = c.responseCode
        // For a non-2xx status the error stream is read instead; when that stream is null, the
        // body is an empty string.
        val body = (if (status in 200..299) c.inputStream else c.errorStream)
            ?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
        c.disconnect()
        return Response(status, body)
    }

    fun get(url: String, headers: Map<String, String> = emptyMap()): Response =
        read(open(url, "GET", headers))

    private fun post(url: String, contentType: String, body: String, headers: Map<String, String>): Response =
        read(open(url, "POST", headers + mapOf("Content-Type" to contentType, "Accept" to "application/json")).apply {
            doOutput = true
            outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        })

    fun postJson(url: String, json: String, headers: Map<String, String> = emptyMap()): Response =
        post(url, "application/json", json, headers)

    fun postForm(url: String, fields: Map<String, String>): Response =
        post(
            url, "application/x-www-form-urlencoded",
            fields.entries.joinToString("&") { (k, v) -> "${enc(k)}=${enc(v)}" }, emptyMap()
        )

    /**
     * This is form encoding, so a space becomes "+". postForm applies it to both names and values.
     */
    fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** Lowercase hex SHA-1 of [file]. */
    fun sha1(file: File): String {
        val md = MessageDigest.getInstance("SHA-1")
        file.inputStream().use { input ->
            val buf = ByteArray(65536)
            var n: Int
            // read returns -1 at end of stream, which ends the loop; each chunk of up to 64 KiB is
            // fed to the digest.
            while (input.read(buf).also { n = it } >= 0) md.update(buf, 0, n)
        }
        // %02x on a Byte prints its unsigned value, so -1 becomes "ff" and the result is always 40
        // characters long.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Streaming, hash-checked download to [dest], retried with backoff so a flaky link
     * degrades to a slower install instead of a failed one. [onBytes] reports byte deltas (negative
     * on a retry so the caller can rewind its progress counter).
     */
    fun download(url: String, dest: File, sha1: String?, onBytes: (Long) -> Unit = {}) {
        var attempt = 0
        while (true) {
            var written = 0L
            try {
                downloadOnce(url, dest, sha1) { delta -> written += delta; onBytes(delta) }
                return
            } catch (e: java.io.IOException) {
                // written counts only this attempt, so the caller's counter returns to where it
                // stood before the attempt began.
                onBytes(-written) // roll back this attempt's progress before retrying
                attempt++
                val permanent = e.message?.startsWith("HTTP 4") == true // 4xx won't heal
                if (attempt >= 4 || permanent) throw e
                // attempt is 1, 2 or 3 here, giving 500 shl 1 = 1000 ms, then 2000 and 4000 ms.
                // The fourth failure throws, so there are at most four tries.
                Thread.sleep(500L shl attempt) // 1s, 2s, 4s
            }
        }
    }

    private fun downloadOnce(url: String, dest: File, sha1: String?, onBytes: (Long) -> Unit) {
        dest.parentFile?.mkdirs()
        // Writing into the .part file leaves dest untouched until the whole body has arrived and
        // passed the hash check.
        val part = File("${dest.path}.part")
        val c = open(url, "GET", emptyMap())
        try {
            if (c.responseCode !in 200..299) throw java.io.IOException("HTTP ${c.responseCode} for $url")
            val md = MessageDigest.getInstance("SHA-1")
            c.inputStream.use { input ->
                part.outputStream().use { output ->
                    val buf = ByteArray(65536)
                    var n: Int
                    while (input.read(buf).also { n = it } >= 0) {
                        output.write(buf, 0, n)
                        md.update(buf, 0, n)
                        onBytes(n.toLong())
                    }
                }
            }
            val digest = md.digest().joinToString("") { "%02x".format(it) }
            if (sha1 != null && !digest.equals(sha1, ignoreCase = true)) {
                part.delete()
                throw java.io.IOException("SHA-1 mismatch for $url")
            }
            // renameTo can fail when dest already exists, so dest is deleted and the move is tried
            // once more.
            if (!part.renameTo(dest)) { dest.delete(); if (!part.renameTo(dest)) throw java.io.IOException("cannot move ${part.path}") }
        } finally {
            c.disconnect()
        }
    }
}
