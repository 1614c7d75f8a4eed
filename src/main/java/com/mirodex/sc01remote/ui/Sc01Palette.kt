package com.mirodex.sc01remote.ui

import androidx.compose.ui.graphics.Color

/** The SC-01 screen palette. */
object Sc01Palette {
    val canvasBlack = Color(0xFF000000)
    val titleBar = Color(0xFF0B72AB)
    val keyBg = Color(0xFF0A1F00)            // enabled key fill
    /**
     * MegLineStrip also uses this as the ink until a SetColor byte.
     */
    val keyFg = Color(0xFF6DFF13)            // enabled key label
    val keyDisabledBg = Color(0xFF383838)    // disabled key fill
    val keyDisabledFg = Color(0xFF888888)    // disabled key label
    val yellowBg = Color(0xFFFFFF00)
    val yellowFg = Color(0xFF000000)
    val white = Color(0xFFFFFFFF)
    /**
     * Same value as keyFg.
     */
    val limeLog = Color(0xFF6DFF13)
    val statusGray = Color(0xFF222222)

    /** Per-channel parameter-row colors. */
    val channel = listOf(
        Color(0xFFFF0000),
        Color(0xFF00FF00),
        Color(0xFF0000FF),
        Color(0xFFFFFF00),
        Color(0xFF00FFFF),
        Color(0xFFFF00FF),
    )
}
