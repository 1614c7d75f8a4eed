package com.mirodex.sc01remote.protocol

/**
 * Button ids on the MEG-01 screen, [ScreenIds.MEG_01].
 */
object Meg01Buttons {
    /**
     * Button ids restart at 0 on each screen, so they overlap other screens' ids.
     */
    const val BACK = 0
    const val FORWARD = 1
    const val DIAG_LCD = 2
}
