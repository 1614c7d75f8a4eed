/*
 * Sends a whole SC01 firmware image as an OTA transfer. It first sends a begin line with the size
 * and CRC and waits for a ready token. It then streams raw chunks sized from the MTU, blocking at
 * every 4096-byte boundary for an "OTA n" acknowledgement, and finally waits for "OTA OK". endOta
 * runs in finally, on success or on any thrown error or timeout.
 */
package com.mirodex.sc01remote.update

import com.mirodex.sc01remote.ble.RemoteSession
import java.util.Locale

class Sc01OtaFlasher(
    private val session: RemoteSession,
    private val mtu: Int,
    private val onStatus: (String) -> Unit,
) {
    companion object {
        const val ACK_STEP = 4096
    }

    suspend fun flash(image: ByteArray) {
        check(image.size >= 65536) { "SC01 image too small" }
        val crcHex = crc32Itu(image).toUInt().toString(16).uppercase(Locale.ROOT).padStart(8, '0')
        // Takes 3 bytes off the BLE MTU for the ATT header; MTU 23 gives 20 and MTU 247 is capped
        // at 180.
        val chunk = (mtu - 3).coerceIn(20, 180)
        onStatus("SC01 OTA ${image.size} bytes")
        session.writeFlashLine("OTABEGIN S${image.size} C$crcHex", waitToken = "OTA READY", timeoutMs = 20_000L)
        try {
            var offset = 0
            // Given the 65536-byte minimum, the first boundary is always 4096.
            var nextAck = ACK_STEP.coerceAtMost(image.size)
            while (offset < image.size) {
                val end = minOf(offset + chunk, image.size)
                session.writeOtaBytes(image.copyOfRange(offset, end))
                offset = end
                if (offset >= nextAck) {
                    var syncing = true
                    // Waits once per boundary the offset has reached; the token names the
                    // boundary, not the exact offset. The last boundary is the image size, for
                    // example 70000 after 69632.
                    while (syncing) {
                        onStatus("SC01 OTA $nextAck / ${image.size}")
                        session.waitFlashToken("OTA $nextAck", timeoutMs = 12_000L)
                        syncing = nextAck < image.size
                        if (syncing) {
                            nextAck = (nextAck + ACK_STEP).coerceAtMost(image.size)
                            syncing = offset >= nextAck
                        }
                    }
                }
            }
            onStatus("SC01 writing flash")
            // The longer timeout covers the device writing the received image to flash.
            session.waitFlashToken("OTA OK", timeoutMs = 120_000L)
            onStatus("SC01 OTA done, rebooting")
        } finally {
            session.endOta()
        }
    }

    private fun crc32Itu(data: ByteArray): Int {
        var crc = -1
        for (b in data) {
            crc = crc xor (b.toInt() and 0xFF)
            repeat(8) {
                crc = if ((crc and 1) != 0) (crc ushr 1) xor 0xEDB88320.toInt() else crc ushr 1
            }
        }
        return crc.inv()
    }
}
