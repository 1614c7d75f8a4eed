/*
 * Tests SurferBuddyStore's catalog choice and downloads against local servers.
 * DownloadServerStandIn serves a temporary folder under the host of INDEX_HTTPS, so the store's
 * own URLs reach it. The last test uses a raw socket that sends a short body.
 */
package com.mirodex.sc01remote.update

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import stubs.DownloadServerStandIn

@RunWith(AndroidJUnit4::class)
class SurferBuddyStoreTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val host = URL(SurferBuddyStore.INDEX_HTTPS).host

    /**
     * Each file holds its own path as text, so a served body can be told apart from the others.
     */
    private fun site(vararg paths: String) = folder.newFolder().also { root ->
        for (p in paths) File(root, p).apply { parentFile!!.mkdirs() }.writeText(p)
    }

    /**
     * use stops the server when the block ends, even if the block throws.
     */
    private fun <T> served(root: File, block: () -> T): T = DownloadServerStandIn(root, host).use { block() }

    @Test
    fun newestRevisionOfEachKindIsChosenAlsoFromTheOlderNames() {
        // The pairs check numeric versions: rev2.0 beats rev1.99, and V1.10 beats V1.9, though
        // both lose in a text compare. For SC01, the AP_SC01 name is chosen over SC01_rev3.4
        // despite the lower number.
        val root = site(
            "downloads/megasonic/MEG_407/Meg407_rev1.99.bin", "downloads/megasonic/MEG_407/Meg407_rev2.0.bin",
            "downloads/megasonic/MEG_SC01/SC01_rev3.4.bin", "downloads/megasonic/MEG_SC01/AP_SC01_V1.0.Bin",
            "downloads/a/AndroidSerialDisplay_V1.9.apk", "downloads/b/AndroidSerialDisplay_V1.10.apk",
        )
        val catalog = served(root) { SurferBuddyStore.loadCatalog() }
        assertEquals("Meg407_rev2.0.bin", catalog.meg407Name)
        assertEquals("https://$host/downloads/megasonic/MEG_407/Meg407_rev2.0.bin", catalog.meg407Url)
        assertEquals("AP_SC01_V1.0.Bin", catalog.sc01Name)
        assertEquals("https://$host/downloads/b/AndroidSerialDisplay_V1.10.apk", catalog.androidUrl)
    }

    @Test
    fun aMissingKindOrFileIsAnError() {
        // This site has no AP_SC01 file, so loadCatalog must fail, naming the missing pattern.
        val root = site("downloads/megasonic/MEG_407/AP_Meg407_V1.0.Bin", "downloads/AndroidSerialDisplay_V1.0.apk")
        val missing = served(root) { runCatching { SurferBuddyStore.loadCatalog() }.exceptionOrNull()?.message }
        assertTrue(missing!!.startsWith("no AP_SC01_*.Bin"))
        val notFound = served(root) {
            runCatching { SurferBuddyStore.download("https://$host/downloads/none.bin", folder.newFile()) { _, _ -> } }
        }.exceptionOrNull()?.message
        assertEquals("HTTP 404 for https://$host/downloads/none.bin", notFound)
    }

    @Test
    fun aDownloadCutShortFailsAndKeepsTheEarlierFile() {
        val dest = folder.newFile().apply { writeText("good") }
        // Port 0 picks a free loopback port. A backlog of 1 is enough for the single connection.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread {
            server.accept().use {
                // The request is read once, up to 4096 bytes, before the server replies.
                it.getInputStream().read(ByteArray(4096))
                // The header promises 100 bytes, but only 4 are sent before the socket closes, so
                // the body is cut short.
                it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\npart".toByteArray())
            }
        }
        val url = "http://${server.inetAddress.hostAddress}:${server.localPort}/a.bin"
        // The download must fail and leave dest holding its earlier text, with no partial bytes
        // written over it.
        val failed = server.use { runCatching { SurferBuddyStore.download(url, dest) { _, _ -> } } }
        assertTrue(failed.isFailure)
        assertEquals("good", dest.readText())
    }
}
