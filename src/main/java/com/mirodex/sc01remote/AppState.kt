package com.mirodex.sc01remote

import com.mirodex.sc01remote.protocol.FirmwareRevCache

/** The screen that Sc01App shows. */
enum class AppScreen { Splash, Home, Settings, Meg, Meg01, Tune, Ble }

/** One line of the BLE screen's log; white lines pass every filter. */
data class BleLogLine(val text: String, val white: Boolean = false)

/** What the SETTINGS screen shows: the phone caption, the SC01 revision and the three 407 slots. */
data class FirmwarePanelState(
    val androidCaption: String = BuildConfig.APP_CAPTION,
    val sc01Rev: String = "----",
    val meg407Slots: List<String> = List(FirmwareRevCache.SLOT_COUNT) { FirmwareRevCache.EMPTY_SLOT },
)

/** Which revision lines of the SETTINGS screen are selected for UPDATE. */
data class FirmwareSelectState(
    val phone: Boolean = false,
    val sc01: Boolean = false,
    val meg407: List<Boolean> = List(FirmwareRevCache.SLOT_COUNT) { false },
)
