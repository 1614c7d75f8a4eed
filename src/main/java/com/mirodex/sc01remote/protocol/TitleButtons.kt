package com.mirodex.sc01remote.protocol

/**
 * Title-bar button ids (not screens).
 */
object TitleButtons {
    const val CLEAR = 101
    const val SWAP = 102
    const val FN = 103
    /**
     * Title-bar ids start at 100, above every per-screen button id here.
     */
    const val HOME = 100
}
