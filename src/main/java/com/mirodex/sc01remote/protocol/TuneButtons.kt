package com.mirodex.sc01remote.protocol

/**
 * Button id -> meaning for the TUNE screen (ScreenIds.TUNE = 8).
 */
object TuneButtons {
    const val SCAN = 0
    const val ANALYZE = 1
    const val APPLY = 2
    const val STOP = 3
    const val SAVE = 4
    /**
     * CH0..CH5 are consecutive, so channel n is CH0 + n.
     */
    const val CH0 = 5
    const val CH1 = 6
    const val CH2 = 7
    const val CH3 = 8
    const val CH4 = 9
    const val CH5 = 10
}
