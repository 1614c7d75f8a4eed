/*
 * Checks that an image is linked for the 407 APP slot, pads it to a 4-byte multiple and sends it
 * over the RemoteSession as text command lines. The order is fixed: an erase command, then
 * hex-encoded 32-byte writes at rising offsets, then a size command and a CRC command. Most steps
 * wait for a reply token or time out. The size and CRC are both taken from the padded image, so
 * they describe exactly the bytes that were written. Progress strings go to onStatus.
 */
package com.mirodex.sc01remote.update

import com.mirodex.sc01remote.ble.RemoteSession
import java.util.Locale

class Meg407AppFlasher(
    private val session: RemoteSession,
    private val onStatus: (String) -> Unit,
) {
    companion object {
        /**
         * Checked against the padded size, so padding cannot push an image past it.
         */
        const val APP_FLASH_MAX = 262136
        const val CHUNK = 32
    }

    suspend fun flash(image: ByteArray, canTargets: List<Int>) {
        check(image.isNotEmpty()) { "Meg407 file is empty" }
        check(looksLikeAppImage(image)) {
            "Meg407 file is BootApp; UPDATE needs APP image linked at 0x08040000"
        }
        val padded = padToWord(image)
        check(padded.size <= APP_FLASH_MAX) { "Meg407 image larger than APP slot" }
        val crc = crc32Itu(padded)
        val t = tArgument(canTargets)
        onStatus("407 erase APP$t")
        session.writeFlashLine("M858$t P666", waitToken = "APPFLASH ERASE OK", timeoutMs = 30_000L)
        // Ceiling division: a 100-byte padded image gives (100+31)/32 = 4 chunks, the last one 4
        // bytes long.
        val chunkCount = (padded.size + CHUNK - 1) / CHUNK
        var offset = 0
        var step = 0
        while (offset < padded.size) {
            val take = minOf(CHUNK, padded.size - offset)
            val hex = padded.toHex(offset, take)
            session.writeFlashLine("M862$t A$offset ;$hex", true, timeoutMs = 4_000L)
            // Reports on every 16th chunk and on the final one.
            step++
            if ((step and 0xF) == 0 || step == chunkCount) onStatus("407 write $step/$chunkCount")
            offset += take
        }
        onStatus("407 size ${padded.size}")
        session.writeFlashLine("M867$t S${padded.size}", waitToken = "APPFLASH SIZE", timeoutMs = 8_000L)
        // The status shows the CRC without leading zeros, while the command pads it to 8 digits.
        val crcHex = crc.toUInt().toString(16).uppercase(Locale.ROOT)
        onStatus("407 CRC $crcHex")
        session.writeFlashLine("M865$t ;${crcHex.padStart(8, '0')}", waitToken = "APPFLASH CRC", timeoutMs = 8_000L)
        onStatus("407 APP flash done$t")
    }

    /**
     * Each result starts with a space so it can be appended straight after the command word; an
     * empty list throws IllegalStateException.
     */
    private fun tArgument(canTargets: List<Int>): String = when {
        canTargets.size >= 2 -> " T255"
        canTargets.size == 1 -> " T${canTargets[0]}"
        else -> error("no 407 selected")
    }

    // The reset vector (second word of the vector table) must point into the APP slot.
    private fun looksLikeAppImage(image: ByteArray): Boolean {
        if (image.size < 8) return false
        // Clearing bit 0 makes an odd vector such as 0x08040195 compare as 0x08040194.
        val reset = u32(image, 4) and 0xFFFFFFFEL
        val appLow = 0x08040000L
        val appHigh = 0x08080000L
        // until excludes 0x08080000 itself.
        return reset in appLow until appHigh
    }

    private fun padToWord(image: ByteArray): ByteArray {
        // Size 10 gives pad 2; size 12 gives (4-0) and 3 = 0, so copyOf, which fills with zero
        // bytes, is skipped.
        val pad = (4 - (image.size and 3)) and 3
        return if (pad == 0) image else image.copyOf(image.size + pad)
    }

    /**
     * Little-endian read of four bytes starting at o.
     */
    private fun u32(b: ByteArray, o: Int): Long =
        ((b[o].toInt() and 0xFF).toLong()) or
            (((b[o + 1].toInt() and 0xFF).toLong()) shl 8) or
            (((b[o + 2].toInt() and 0xFF).toLong()) shl 16) or
            (((b[o + 3].toInt() and 0xFF).toLong()) shl 24)

    private fun ByteArray.toHex(off: Int, len: Int): String {
        val s = StringBuilder(len * 2)
        val hexDigits = "0123456789ABCDEF"
        for (i in 0 until len) {
            val v = this[off + i].toInt() and 0xFF
            s.append(hexDigits[v shr 4])
            s.append(hexDigits[v and 0xF])
        }
        return s.toString()
    }

    /**
     * Bitwise reflected CRC-32 with polynomial 0xEDB88320, start value all ones and a final
     * inversion.
     */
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
