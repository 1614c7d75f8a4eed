/*
 * One matched device: its address, a display name, and whether it advertised the service UUID.
 */
package com.mirodex.sc01remote.ble

data class Sc01ScanHit(
    val address: String,
    val name: String,
    val hasSppUuid: Boolean,
)
