/*
 * Scrapes the surferbuddy.org index page for firmware and app download links and saves chosen
 * files into app-private storage. loadCatalog fetches the page with fetchText, then pickLatest
 * runs a link pattern per product and keeps the match whose first major.minor number (from revKey)
 * is highest; the two binaries each fall back to an older naming pattern. A missing page or link
 * ends in IllegalStateException from error(). download streams an encoded URL into a .part file
 * and renames it onto the path that localFile gives, reporting byte counts. All connections share
 * the settings from open.
 */
package com.mirodex.sc01remote.update

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Reads the surferbuddy.org download page and downloads firmware
 * binaries to the phone.
 */
object SurferBuddyStore {

    const val ANDROID = "android"
    const val MEG407 = "meg407"
    const val SC01 = "sc01"

    data class Catalog(
        val meg407Name: String,
        val meg407Url: String,
        val sc01Name: String,
        val sc01Url: String,
        val androidName: String,
        val androidUrl: String,
    )

    fun firmwareDir(context: Context): File =
        File(context.filesDir, "firmware").apply { if (!exists()) mkdirs() }

    /**
     * Any kind other than MEG407 or SC01, including an unknown string, maps to android.apk.
     */
    fun localFile(context: Context, kind: String): File {
        val name = when (kind) {
            MEG407 -> "meg407.bin"
            SC01 -> "sc01.bin"
            else -> "android.apk"
        }
        return File(firmwareDir(context), name)
    }

    fun loadCatalog(): Catalog {
        val html = fetchText(INDEX_HTTPS)
            ?: error("surferbuddy.org index not reachable")

        val meg = pickLatest(html, Regex("/downloads/megasonic/MEG_407/(AP_Meg407_V[^\"'<> ]+\\.[Bb]in)"))
            ?: pickLatest(html, Regex("/downloads/megasonic/MEG_407/(Meg407_rev[^\"'<> ]+\\.[Bb]in)"))
            ?: error("no AP_Meg407_V*.Bin on surferbuddy.org")
        val sc = pickLatest(html, Regex("/downloads/megasonic/MEG_SC01/(AP_SC01_[^\"'<> ]+\\.[Bb]in)"))
            ?: pickLatest(html, Regex("/downloads/megasonic/MEG_SC01/(SC01_rev[^\"'<> ]+\\.[Bb]in)"))
            ?: error("no AP_SC01_*.Bin on surferbuddy.org")
        // The lazy part lets the APK sit in any folder under /downloads/; the captured name cannot
        // contain a slash, so group 1 is only the file name.
        val apk = pickLatest(html, Regex("/downloads/[^\"'<>]*?(AndroidSerialDisplay_V[^\"'/<> ]+\\.apk)"))
            ?: error("no AndroidSerialDisplay_V*.apk on surferbuddy.org")

        return Catalog(
            meg407Name = meg.first,
            meg407Url = meg.second,
            sc01Name = sc.first,
            sc01Url = sc.second,
            androidName = apk.first,
            androidUrl = apk.second,
        )
    }

    /** Download to [dest] with progress callback. Throws on failure. */
    @Throws(IOException::class)
    fun download(urlText: String, dest: File, onProgress: (read: Int, total: Int) -> Unit) {
        downloadOnce(urlText, dest, onProgress)
    }

    private fun downloadOnce(urlText: String, dest: File, onProgress: (Int, Int) -> Unit) {
        val conn = open(encodeUrl(urlText))
        try {
            if (conn.responseCode !in 200..299) {
                error("HTTP ${conn.responseCode} for $urlText")
            }
            // contentLength is -1 when the server sends no length; progress then reports a total
            // of -1 and the length check below is skipped.
            val total = conn.contentLength
            dest.parentFile?.mkdirs()
            // Written beside dest and moved over it only when complete, so a broken download
            // leaves the earlier file as it was.
            val part = File(dest.path + ".part")
            // onProgress runs on the calling thread after every chunk, with the running byte
            // count.
            conn.inputStream.use { input ->
                part.outputStream().use { out ->
                    val buf = ByteArray(16 * 1024)
                    var read = 0
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        read += n
                        onProgress(read, total)
                    }
                }
            }
            // For example, a 1000-byte length with 900 bytes written throws here, and the .part
            // file stays on disk without being renamed.
            if (total >= 0 && part.length() != total.toLong()) {
                error("short download ${part.length()} / $total for $urlText")
            }
            // renameTo returns false rather than throwing, so check turns a failed replace into
            // IllegalStateException.
            check(part.renameTo(dest)) { "cannot replace $dest" }
        } finally {
            conn.disconnect()
        }
    }

    private fun pickLatest(html: String, pattern: Regex): Pair<String, String>? {
        var best: Triple<Int, Int, String>? = null
        var bestUrl: String? = null
        for (m in pattern.findAll(html)) {
            val name = m.groupValues[1]
            // Names without a digit.digit pair are skipped. Numbers compare as integers, so V1.12
            // beats V1.9, and an equal version keeps the earlier match.
            val (major, minor) = revKey(name) ?: continue
            val cur = best
            if (cur == null || major > cur.first ||
                (major == cur.first && minor > cur.second)
            ) {
                best = Triple(major, minor, name)
                // m.value is the whole match starting at /downloads, so prefixing the host gives
                // an absolute URL.
                bestUrl = "https://surferbuddy.org${m.value}"
            }
        }
        val name = best?.third ?: return null
        return name to (bestUrl ?: return null)
    }

    private fun revKey(name: String): Pair<Int, Int>? {
        // Only the first number pair counts: AP_SC01_2.5.3.Bin gives (2, 5), since 01 is followed
        // by an underscore rather than a dot.
        val m = Regex("""(\d+)\.(\d+)""").find(name) ?: return null
        return m.groupValues[1].toInt() to m.groupValues[2].toInt()
    }

    private fun fetchText(urlText: String): String? {
        val conn = open(urlText)
        return try {
            // This return still runs finally, and any exception, including a timeout, also gives
            // null, which loadCatalog turns into an error.
            if (conn.responseCode !in 200..299) return null
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    private fun open(urlText: String): HttpURLConnection {
        val conn = URL(urlText).openConnection() as HttpURLConnection
        // Timeouts are in milliseconds: 15 s to connect and 60 s for each read.
        conn.connectTimeout = 15_000
        conn.readTimeout = 60_000
        conn.instanceFollowRedirects = true
        conn.requestMethod = "GET"
        return conn
    }

    private fun encodeUrl(urlText: String): String {
        val schemeEnd = urlText.indexOf("://")
            .let { if (it < 0) 0 else it + 3 }
        val firstSlash = urlText.indexOf('/', schemeEnd)
        // A URL with no path after the host is returned unchanged.
        if (firstSlash < 0) return urlText
        val prefix = urlText.substring(0, firstSlash)
        val path = urlText.substring(firstSlash)
        val encodedPath = path.split("/").joinToString("/") { segment ->
            if (segment.isEmpty()) segment
            else URLEncoder.encode(segment, "UTF-8").replace("+", "%20")
        }
        return prefix + encodedPath
    }

    const val INDEX_HTTPS = "https://surferbuddy.org/index.html"
    const val INDEX_HTTP = "http://surferbuddy.org/index.html"
}
