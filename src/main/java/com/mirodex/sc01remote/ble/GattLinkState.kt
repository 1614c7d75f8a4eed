/*
 * Immutable snapshot of a BLE link; its defaults describe a disconnected link with a 23-byte MTU.
 */
package com.mirodex.sc01remote.ble

data class GattLinkState(
    val connected: Boolean = false,
    val writeOk: Boolean = false,
    val notifyOk: Boolean = false,
    val mtu: Int = 23,
    val linkMessage: String = "Disconnected",
)
