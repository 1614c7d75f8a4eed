package com.mirodex.sc01remote.protocol

import com.mirodex.sc01remote.ble.Sc01Uuids

/**
 * Pure RX-stream decoder. Owns no protocol policy — it emits facts, the caller decides what they
 * resolve. An ACK's meaning can only come from what was just sent, so the caller passes that in.
 *
 * ASCII lines are not assembled while capturing a dump.
 */
class MegRxParser {
    // Set by the caller while a dump is streaming.
    var capturing: Boolean = false
    /**
     * Holds the unfinished line between push calls, because one line can span several
     * notifications.
     */
    private val lineBytes = ArrayList<Byte>(256)

    /**
     * Feed one BLE notification fragment. Mutates nothing outside the parser.
     *
     * @param dropNextBareAck true if the next bare ACK is leftover from a ping reply.
     */
    fun push(
        packet: ByteArray,
        pingInFlight: Boolean,
        dropNextBareAck: Boolean,
        xStarInFlight: Boolean,
    ): List<MegRxEvent> {
        val out = ArrayList<MegRxEvent>()

        // A notification that is exactly one 0x06/0x08 is a control signal.
        if (packet.size == 1 && packet[0] == Sc01Uuids.ACK_BYTE) {
            out += MegRxEvent.Ack(classifyAck(pingInFlight, dropNextBareAck, xStarInFlight))
            return out
        }
        if (packet.size == 1 && packet[0] == Sc01Uuids.ABORT_BYTE) {
            out += MegRxEvent.Abort
            return out
        }

        if (capturing) {
            // Capture mode: a scan for the dump tokens, not per-line text assembly; control bytes
            // in here are data and are not classified.
            val s = String(packet, Charsets.ISO_8859_1)
            // Only the start of each notification is checked. DN keeps its trimmed text, while the
            // other tokens are reduced to their tag.
            if (s.startsWith("DS")) out += MegRxEvent.DumpMark("DS")
            if (s.startsWith("DN")) out += MegRxEvent.DumpMark(s.trim())
            if (s.startsWith("DC")) out += MegRxEvent.DumpMark("DC")
            if (s.startsWith("DE")) out += MegRxEvent.DumpMark("DE")
            if (s.startsWith("DU")) out += MegRxEvent.DumpMark("DU")
            return out
        }

        // Normal mode: assemble ASCII lines, classify the control bytes we see.
        for (b in packet) {
            when {
                // 0x06 and 0x08 act as control bytes only between lines. Mid-line they are kept as
                // text.
                b == Sc01Uuids.ACK_BYTE && lineBytes.isEmpty() ->
                    out += MegRxEvent.Ack(classifyAck(pingInFlight, dropNextBareAck, xStarInFlight))
                b == Sc01Uuids.ABORT_BYTE && lineBytes.isEmpty() -> out += MegRxEvent.Abort
                // A CR LF pair yields one line because an empty buffer is skipped. Blank lines are
                // never emitted.
                b == '\n'.code.toByte() || b == '\r'.code.toByte() -> {
                    if (lineBytes.isNotEmpty()) {
                        out += MegRxEvent.Line(String(lineBytes.toByteArray(), Charsets.ISO_8859_1))
                        lineBytes.clear()
                    }
                }
                else -> {
                    lineBytes.add(b)
                    // More than 1024 bytes without CR or LF discards the partial line. The bytes
                    // that follow start a new line.
                    if (lineBytes.size > 1024) lineBytes.clear() // runaway guard
                }
            }
        }
        return out
    }

    private fun classifyAck(pingInFlight: Boolean, dropNextBareAck: Boolean, xStarInFlight: Boolean): AckKind = when {
        // Priority: ping in flight, then ping residue, then a pending X* keypress.
        pingInFlight -> AckKind.PingReply
        dropNextBareAck -> AckKind.PingResidue
        xStarInFlight -> AckKind.UartAck
        else -> AckKind.Stray
    }
}
