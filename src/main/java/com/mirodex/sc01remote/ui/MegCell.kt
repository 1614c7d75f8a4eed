package com.mirodex.sc01remote.ui

import androidx.compose.ui.graphics.Color

private sealed class MegCell {
    /** A filled or hollow square. */
    data class Box(val filled: Boolean, val color: Color) : MegCell()

    /** A single character cell. */
    data class Glyph(val ch: Char, val color: Color) : MegCell()

    /** Empty space. */
    data object Gap : MegCell()
}
