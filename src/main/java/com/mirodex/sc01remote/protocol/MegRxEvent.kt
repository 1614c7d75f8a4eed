package com.mirodex.sc01remote.protocol

/** A decoded fact from the RX byte stream. Context-free. */
sealed class MegRxEvent {
    /**
     * The kind is fixed when the byte is decoded, from the flags passed to push.
     */
    data class Ack(val kind: AckKind) : MegRxEvent()
    object Abort : MegRxEvent()
    data class Line(val text: String) : MegRxEvent()     // one text line, without CR/LF
    /** Dump progress token (DS/DN/DC/DE/DU) seen while capturing. */
    data class DumpMark(val tag: String) : MegRxEvent()
}
