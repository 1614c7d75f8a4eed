package com.mirodex.sc01remote.ui

import androidx.compose.ui.graphics.Color

/** The SC-01 screen palette. */
object Sc01Palette {
    val CanvasBlack = Color(0xFF000000)
    val TitleBar = Color(0xFF0B72AB)
    val KeyBg = Color(0xFF0A1F00)            // enabled key fill
    /**
     * MegLineStrip also uses this as the ink until a SetColor byte.
     */
    val KeyFg = Color(0xFF6DFF13)            // enabled key label
    val KeyDisabledBg = Color(0xFF383838)    // disabled key fill
    val KeyDisabledFg = Color(0xFF888888)    // disabled key label
    val YellowBg = Color(0xFFFFFF00)
    val YellowFg = Color(0xFF000000)
    val White = Color(0xFFFFFFFF)
    /**
     * Same value as KeyFg.
     */
    val LimeLog = Color(0xFF6DFF13)
    val StatusGray = Color(0xFF222222)

    /** Per-channel parameter-row colors. */
    val Channel = listOf(
        Color(0xFFFF0000),
        Color(0xFF00FF00),
        Color(0xFF0000FF),
        Color(0xFFFFFF00),
        Color(0xFF00FFFF),
        Color(0xFFFF00FF),
    )
}
