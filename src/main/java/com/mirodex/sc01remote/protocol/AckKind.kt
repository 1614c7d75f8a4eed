package com.mirodex.sc01remote.protocol

/** Classification of a bare ACK byte, based on what the transmit side has flagged as pending. */
enum class AckKind {
    /** Arrived while a ping was in flight. */
    PingReply,
    /** Leftover ACK after a ping reply. */
    PingResidue,
    /** A normal UART-driver ACK for a X*id\n keypress we sent. */
    UartAck,
    /** No tagged context pending — a stray ACK. */
    Stray,
}
