/*
 * Holds the device's 16-bit identifiers and single protocol bytes. Each 16-bit value becomes a
 * full UUID by placing it in the Bluetooth base UUID, so 0xABF0 gives
 * 0000abf0-0000-1000-8000-00805f9b34fb. CCCD is the standard client characteristic configuration
 * descriptor.
 */
package com.mirodex.sc01remote.ble

import java.util.UUID

object Sc01Uuids {
    const val NAME_HINT = "MEG"
    const val SERVICE_SHORT = 0xABF0
    const val WRITE_SHORT = 0xABF1
    const val NOTIFY_SHORT = 0xABF2

    val SERVICE: UUID = uuidFrom16(SERVICE_SHORT)
    val WRITE: UUID = uuidFrom16(WRITE_SHORT)
    val NOTIFY: UUID = uuidFrom16(NOTIFY_SHORT)
    val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    const val ABORT_BYTE: Byte = 0x08
    const val PING_BYTE: Byte = 0x07
    const val ACK_BYTE: Byte = 0x06

    private fun uuidFrom16(short: Int): UUID {
        val hex = "%04x".format(short and 0xFFFF)
        return UUID.fromString("0000$hex-0000-1000-8000-00805f9b34fb")
    }
}
