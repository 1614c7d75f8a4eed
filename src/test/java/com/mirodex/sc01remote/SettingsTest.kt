package com.mirodex.sc01remote

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mirodex.sc01remote.update.SurferBuddyStore
import java.io.File
import java.net.URL
import java.util.Collections
import java.util.zip.CRC32
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.DownloadServerStandIn

@RunWith(AndroidJUnit4::class)
class SettingsTest : AppHarness() {
    @get:Rule
    val folder = TemporaryFolder()

    private fun openSettings(connected: Boolean) {
        if (connected) connect() else idle(5000)
        home()
        click("SETTINGS")
    }

    private fun status() = vm.firmwareStatus.value

    /** The file the updates read (all downloads land in it). */
    private fun imageFile() = SurferBuddyStore.localFile(rule.activity, "")

    /**
     * Seeded by size, so the same size always gives the same bytes. Bytes 4 to 7 hold reset in
     * little-endian order, so 0x08040101 becomes 01 01 04 08.
     */
    private fun appImage(size: Int, reset: Int) = Random(size).nextBytes(size).also {
        for (i in 0..3) it[4 + i] = (reset ushr (8 * i)).toByte()
    }

    @Test
    fun revisionsFillThePanelAndRowsToggle() {
        openSettings(connected = true)
        // A row whose slot is still empty does not toggle.
        rule.onAllNodesWithText("407--  ----")[0].performClick()
        idle()
        assertFalse(vm.firmwareSelect.value.meg407[0])
        // Each line form fills its own slot (Can 3 from the QC line, 12 and 20 from the others),
        // and the panel lists them sorted by Can.
        board.sendLine(">Hy:L_Core Rev 1.23")
        board.sendLine("Meg407_V2.05 Can=12")
        board.sendLine(">QC:FW:T3:x:1.40")
        board.sendLine("Firmware Rev 3.1 Can=20")
        idle()
        assertTrue(shows("SC01:   1.23"))
        assertEquals(listOf("40703  V1.40", "40712  V2.05", "40720  V3.1"), vm.firmwarePanel.value.meg407Slots)
        click("40712  V2.05")
        click("Phone:  ${BuildConfig.APP_CAPTION}")
        click("SC01:   1.23")
        // Tapping SC01 twice turns it off again, leaving only the phone and the Can 12 row
        // selected.
        click("SC01:   1.23")
        assertEquals(FirmwareSelectState(phone = true, meg407 = listOf(false, true, false)), vm.firmwareSelect.value)
        home()
        click("BLE")
        click("DISCONNECT")
        // DISCONNECT resets the panel to its defaults.
        assertEquals(FirmwarePanelState(), vm.firmwarePanel.value)
    }

    @Test
    fun downloadFetchesTheNewestOfEachKindOrFails() {
        val site = folder.newFolder("site")
        // There are two versions of each kind where text order and number order disagree, so V1.10
        // and V1.12 must win over V1.9 and V1.2.
        for (path in listOf(
            "downloads/megasonic/MEG_407/AP_Meg407_V1.9.Bin", "downloads/megasonic/MEG_407/AP_Meg407_V1.10.Bin",
            "downloads/megasonic/MEG_SC01/AP_SC01_V2.3.Bin", "downloads/app/AndroidSerialDisplay_V1.2.apk",
            "downloads/app/AndroidSerialDisplay_V1.12.apk",
        )) File(site, path).apply { parentFile!!.mkdirs() }.writeText("bytes of $path")
        val server = DownloadServerStandIn(site, URL(SurferBuddyStore.INDEX_HTTPS).host)
        openSettings(connected = false)
        val seen = Collections.synchronizedList(mutableListOf<String>())
        // An unconfined collector records every status value, so short-lived progress texts can be
        // checked afterwards.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { vm.firmwareStatus.collect { seen += it } }
        server.use {
            click("DOWNLOAD")
            waitFor { status().startsWith("got") }
        }
        watch.cancel()
        assertEquals("got AP_Meg407_V1.10.Bin  got AP_SC01_V2.3.Bin  got AndroidSerialDisplay_V1.12.apk", status())
        assertTrue(shows(status()))
        // All three downloads land in one file, so it ends with the APK's bytes. The 53 in APK 53
        // / 53 is the length of that text.
        assertEquals("bytes of downloads/app/AndroidSerialDisplay_V1.12.apk", imageFile().readText())
        assertTrue(seen.contains("DOWNLOAD from updates.example..."))
        assertTrue(seen.contains("APK 53 / 53"))
        // With the server closed, a second DOWNLOAD must end in a fail status.
        click("DOWNLOAD")
        waitFor { status().startsWith("DOWNLOAD fail: ") }
    }

    @Test
    fun updateWithNothingSelectedAsksForARow() {
        openSettings(connected = false)
        click("UPDATE")
        assertTrue(shows("select a revision line first"))
    }

    @Test
    fun meg407FlashSendsEraseChunksSizeAndCrc() {
        openSettings(connected = true)
        board.sendLine("Meg407_V2.05 Can=12")
        idle()
        click("40712  V2.05")
        val image = appImage(1001, 0x08040101)
        imageFile().writeBytes(image)
        board.writes.clear()
        board.silent = true
        click("UPDATE")
        // The board is silent, so the erase line M858 waits for its reply. The ping and the key
        // issued meanwhile are the ones checked below.
        waitFor { log().any { it.startsWith("TX M858") } }
        // A ping and a key pressed while a flash line waits for its reply are held back.
        vm.session.ping()
        vm.session.enqueueX(5, 1)
        idle()
        board.silent = false
        board.sendLine("APPFLASH ERASE OK")
        waitFor { status() == "407 APP flash done T12" }
        assertTrue(log().contains("PING blocked (transport busy)"))
        // The 1001-byte image is padded to 1004, the next multiple of four. The size line and the
        // CRC both use the padded bytes.
        val padded = image.copyOf(1004)
        val crc = "%08X".format(CRC32().apply { update(padded) }.value)
        val lines = sent()
        assertEquals("M858 T12 P666", lines.first())
        assertEquals(32, lines.count { it.startsWith("M862 T12 A") })
        assertEquals(listOf("M867 T12 S1004", "M865 T12 ;$crc"), lines.takeLast(2))
        // Every text line sent is an M8 command and no single byte went out, so neither the held
        // ping nor the key reached the board.
        assertTrue(lines.all { it.startsWith("M8") } && board.writes.none { it.size == 1 })
        // An image whose reset word is 0x08000101 is refused as BootApp.
        imageFile().writeBytes(appImage(1001, 0x08000101))
        click("UPDATE")
        waitFor { status() == "407 UPDATE fail: Meg407 file is BootApp; UPDATE needs APP image linked at 0x08040000" }
        board.sendLine("Meg407_V2.06 Can=14")
        idle()
        // With the Can 12 row still selected and the Can 14 row selected too, the flash goes to
        // T255 rather than to either address.
        click("40714  V2.06")
        imageFile().writeBytes(image)
        click("UPDATE")
        waitFor { status() == "407 APP flash done T255" }
        assertEquals("M865 T255 ;$crc", sent().last())
    }

    @Test
    fun sc01OtaSendsTheImageWithCheckpoints() {
        openSettings(connected = true)
        click("SC01:   ----")
        // OTABEGIN carries the size and CRC of the unpadded 70000 bytes, and the data writes after
        // it add up to exactly that size.
        val image = Random(7).nextBytes(70000)
        imageFile().writeBytes(image)
        board.writes.clear()
        click("UPDATE")
        waitFor { status() == "SC01 OTA done, rebooting" }
        val crc = "%08X".format(CRC32().apply { update(image) }.value)
        assertEquals("OTABEGIN S70000 C$crc", String(board.writes.first()).trim())
        assertEquals(70000, board.writes.drop(1).sumOf { it.size })
        val checkpoints = log().filter { it.startsWith("RX OTA ") && it[7].isDigit() }
        // The board reports a checkpoint every 4096 bytes, 17 of them up to 69632, then a final
        // one at 70000.
        assertEquals((1..17).map { "RX OTA ${it * 4096}" } + "RX OTA 70000", checkpoints)
        // With the board silent, the second OTA hangs after OTABEGIN until a fail line arrives,
        // and that line becomes the status.
        board.silent = true
        click("UPDATE")
        waitFor { log().count { it.startsWith("TX OTABEGIN") } == 2 }
        board.sendLine("OTA FAIL size")
        waitFor { status() == "SC01 UPDATE fail: OTA FAIL size" }
    }

    @Test
    fun phoneUpdateHandsTheApkToTheInstaller() {
        openSettings(connected = false)
        click("Phone:  ${BuildConfig.APP_CAPTION}")
        // The image is handed to the installer through the app's file provider, with read
        // permission granted.
        imageFile().writeBytes(byteArrayOf(0x50, 0x4B))
        click("UPDATE")
        waitFor { status() == "install android.apk" }
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://com.mirodex.sc01remote.fileprovider/firmware/android.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
