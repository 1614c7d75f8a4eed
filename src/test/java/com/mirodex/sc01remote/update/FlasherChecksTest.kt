/*
 * Drives Meg407AppFlasher and Sc01OtaFlasher with crafted images and compares the exception
 * messages they throw. The session is built on a client from the test context and is never
 * connected. Each expected message therefore comes from an image or target check.
 */
package com.mirodex.sc01remote.update

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mirodex.sc01remote.ble.RemoteSession
import com.mirodex.sc01remote.ble.Sc01BleClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The image checks that refuse a flash before anything is sent. */
@RunWith(AndroidJUnit4::class)
class FlasherChecksTest {
    private val session = RemoteSession(
        Sc01BleClient(ApplicationProvider.getApplicationContext()),
        CoroutineScope(Dispatchers.Unconfined),
        onLog = {},
        onLine = {},
    )

    /**
     * Writes the reset word little-endian at bytes 4..7. For example, 0x08040001 gives 01 00 04 08
     * and leaves every other byte 0.
     */
    private fun image(size: Int, reset: Long) = ByteArray(size).also {
        for (i in 0..3) it[4 + i] = (reset ushr (8 * i)).toByte()
    }

    /**
     * Returns the thrown message, or null if flash finishes. The target list defaults to a single
     * 407, number 12.
     */
    private fun meg407(image: ByteArray, targets: List<Int> = listOf(12)) =
        runCatching { runBlocking { Meg407AppFlasher(session) {}.flash(image, targets) } }.exceptionOrNull()?.message

    @Test
    fun meg407RefusesEmptyBootAppOversizedAndUntargetedImages() {
        val bootApp = "Meg407 file is BootApp; UPDATE needs APP image linked at 0x08040000"
        assertEquals("Meg407 file is empty", meg407(ByteArray(0)))
        // Seven bytes cannot hold the word at 4..7 and are reported as BootApp too.
        assertEquals(bootApp, meg407(ByteArray(7)))
        // 0x0803FFFF and 0x08080000 lie one step outside the accepted reset words, which range
        // from 0x08040001 to 0x0807FFFF in these cases.
        assertEquals(bootApp, meg407(image(64, 0x0803FFFF)))
        assertEquals(bootApp, meg407(image(64, 0x08080000)))
        // 262137 bytes is refused while 262136 passes the size check, so the limit is 262136 bytes
        // (256 KiB minus 8).
        assertEquals("Meg407 image larger than APP slot", meg407(image(262137, 0x08040001)))
        // The target check comes after all image checks pass.
        assertEquals("no 407 selected", meg407(image(262136, 0x0807FFFF), emptyList()))
    }

    @Test
    fun sc01RefusesImagesUnder64KiB() {
        // 65535 bytes is one byte under 64 KiB.
        val message = runCatching { runBlocking { Sc01OtaFlasher(session, 23) {}.flash(ByteArray(65535)) } }
            .exceptionOrNull()?.message
        assertEquals("SC01 image too small", message)
    }
}
