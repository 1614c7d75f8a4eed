/*
 * Feeds byte chunks into MegRxParser and checks the events each push returns: lines, Ack events
 * whose kind comes from the ping, drop and x flags, Abort, and dump marks while capturing. Text is
 * encoded as ISO-8859-1 so each char is one byte. The parser keeps a partial line between pushes,
 * so the order of pushes within a test matters.
 */
package com.mirodex.sc01remote.protocol

import org.junit.Assert.assertEquals
import org.junit.Test

class MegRxParserTest {
    private val parser = MegRxParser()

    private fun push(bytes: ByteArray, ping: Boolean = false, drop: Boolean = false, x: Boolean = false) =
        parser.push(bytes, ping, drop, x)

    private fun push(text: String) = push(text.toByteArray(Charsets.ISO_8859_1))

    @Test
    fun linesAreJoinedAcrossNotificationsAndCrLfGivesOneLine() {
        // CR, LF or CRLF ends a line and empty lines yield nothing, so a, LF, CR, LF, b, CR gives
        // just a and b.
        assertEquals(emptyList<MegRxEvent>(), push("1*Hel"))
        assertEquals(listOf(MegRxEvent.Line("1*Hello")), push("lo\r\n"))
        assertEquals(listOf(MegRxEvent.Line("a"), MegRxEvent.Line("b")), push("a\n\r\nb\r"))
    }

    @Test
    fun ackAndAbortBytesAreControlOnlyBetweenLines() {
        // 0x06 and 0x08 are events only at the start of a line; inside a line they stay text.
        assertEquals(listOf(MegRxEvent.Ack(AckKind.Stray)), push(byteArrayOf(0x06)))
        assertEquals(listOf(MegRxEvent.Abort), push(byteArrayOf(0x08)))
        assertEquals(
            listOf(MegRxEvent.Ack(AckKind.UartAck), MegRxEvent.Line("ok"), MegRxEvent.Abort),
            push(byteArrayOf(0x06, 'o'.code.toByte(), 'k'.code.toByte(), '\n'.code.toByte(), 0x08), x = true),
        )
        assertEquals(listOf(MegRxEvent.Line("a\u0006b\u0008c")), push("a\u0006b\u0008c\n"))
    }

    @Test
    fun aRunawayLineIsDroppedAfter1024Bytes() {
        // 1024 bytes still make a line. At 1025, the gathered bytes are thrown away and collecting
        // restarts, so only tail is reported.
        assertEquals(listOf(MegRxEvent.Line("x".repeat(1024))), push("x".repeat(1024) + "\n"))
        assertEquals(listOf(MegRxEvent.Line("tail")), push("x".repeat(1025) + "tail\n"))
    }

    @Test
    fun ackKindFollowsPingThenResidueThenKey() {
        val ack = byteArrayOf(0x06)
        // The ping flag wins over drop, and drop wins over x. With no flag set, the ack is Stray.
        assertEquals(MegRxEvent.Ack(AckKind.PingReply), push(ack, ping = true, drop = true, x = true).single())
        assertEquals(MegRxEvent.Ack(AckKind.PingResidue), push(ack, drop = true, x = true).single())
        assertEquals(MegRxEvent.Ack(AckKind.UartAck), push(ack, x = true).single())
    }

    @Test
    fun captureReportsDumpMarksAndNoLines() {
        parser.capturing = true
        // During capture, DS, DN with its number, and DU become marks, with text after DS dropped
        // and DU reported even without a line end. Ordinary lines are swallowed but acks still
        // come through. Once capture ends, the same line is reported again.
        assertEquals(listOf(MegRxEvent.DumpMark("DS")), push("DS start\r\n"))
        assertEquals(listOf(MegRxEvent.DumpMark("DN 7")), push("DN 7\r\n"))
        assertEquals(listOf(MegRxEvent.DumpMark("DU")), push("DU"))
        assertEquals(emptyList<MegRxEvent>(), push("1*text\n"))
        assertEquals(listOf(MegRxEvent.Ack(AckKind.PingReply)), push(byteArrayOf(0x06), ping = true))
        parser.capturing = false
        assertEquals(listOf(MegRxEvent.Line("1*text")), push("1*text\n"))
    }
}
