/*
 * Gives each MEGcontroller screen a distinct id from 0 to 12, the kind of value KeyTables.xStar
 * takes as screenId.
 */
package com.mirodex.sc01remote.protocol

/**
 * MEGcontroller screen ids.
 */
object ScreenIds {
    const val HOME = 0
    const val SETTINGS = 1
    const val CONTROLS = 2
    const val QUALITY = 3
    const val SDCARD = 4
    const val MEG = 5
    const val SECS = 6
    const val MEG_01 = 7
    /**
     * TuneButtons documents its screen as this id, 8.
     */
    const val TUNE = 8
    const val COMM = 9
    const val BLUETOOTH = 10
    const val WIFI = 11
    const val SIMPLE = 12
}
