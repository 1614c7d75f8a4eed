/*
 * Fixed integer ids 0 through 7, one distinct value per home-screen button.
 */
package com.mirodex.sc01remote.protocol

/**
 * Home-screen button ids.
 */
object HomeButtons {
    const val SETTINGS = 0
    const val SD = 1
    const val TUNE = 2
    const val MEG = 3
    const val BLE = 4
    const val WIFI = 5
    const val SECS = 6
    const val SIMPLE = 7
}
