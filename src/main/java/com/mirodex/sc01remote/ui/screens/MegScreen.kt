/*
 * Draws a fixed-layout keypad screen on Sc01Canvas, taking no state of its own: the caller
 * supplies the display text in lines and handles every press through the callbacks. Entries 0 to 3
 * of lines fill four text strips and entry 4 fills a small label. The keypad buttons report
 * presses to onMegKey as integer codes. FN is always enabled, while CLR and every keypad button
 * follow keysEnabled. A nearly transparent box at the top right calls onSwap.
 */
package com.mirodex.sc01remote.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mirodex.sc01remote.ui.HomeMarkButton
import com.mirodex.sc01remote.ui.MegLineStrip
import com.mirodex.sc01remote.ui.PixelButton
import com.mirodex.sc01remote.ui.PixelLabel
import com.mirodex.sc01remote.ui.Sc01Canvas
import com.mirodex.sc01remote.ui.Sc01Palette

@Composable
fun MegScreen(
    lines: Array<String>,
    keysEnabled: Boolean,
    startLabel: String,
    onMegKey: (Int) -> Unit,
    onHome: () -> Unit,
    onFn: () -> Unit,
    onSwap: () -> Unit,
    onClearTitle: () -> Unit,
) {
    Sc01Canvas {
        for (row in 0 until 4) {
            // Each strip sits at y = row * 25 + 2, so row 3 starts at 77 and its 24-high strip
            // ends at 101. getOrElse gives an empty string when lines has fewer entries, so a
            // short array cannot throw.
            MegLineStrip(5, row * 25 + 2, 470, 24, lines.getOrElse(row) { "" })
        }
        // Shows the fifth entry, index 4, in the gap between FN and CLR on the y = 100 row.
        PixelLabel(230, 115, 80, 24, lines.getOrElse(4) { "" }, Sc01Palette.keyFg, 20)

        HomeMarkButton(5, 100, onHome)
        PixelButton(100, 100, 90, 50, "FN", Sc01Palette.keyBg, Sc01Palette.keyFg, enabled = true, fontSize = 14, onClick = onFn)
        // CLR calls onClearTitle directly rather than sending a key code, yet it is still gated by
        // keysEnabled.
        PixelButton(410, 100, 60, 50, "CLR", Sc01Palette.keyBg, Sc01Palette.keyFg, enabled = keysEnabled, fontSize = 14, onClick = onClearTitle)

        // Digit keys send their own value, but the other keys send 11 to 17 and 20, in no order
        // that follows the layout. Any receiver of onMegKey must match these exact numbers.
        PixelButton(5, 152, 90, 50, "PROG", Sc01Palette.keyBg, Sc01Palette.keyFg, enabled = keysEnabled, fontSize = 14) { onMegKey(13) }
        PixelButton(100, 152, 90, 50, "DIAG", Sc01Palette.keyBg, Sc01Palette.keyFg, enabled = keysEnabled, fontSize = 14) { onMegKey(17) }
        PixelButton(215, 152, 60, 50, "1", Sc01Palette.keyBg, Sc01Palette.keyFg, enabled = keysEnabled) { onMegKey(1) }
        PixelButton(280, 152, 60, 50, "2", Sc01Palette.keyBg, Sc01Palette.keyFg, enabled = keysEnabled) { onMegKey(2) }
        PixelButton(345, 152, 60, 50, "3", Sc01Palette.keyBg, Sc01Palette.keyFg, enabled = keysEnabled) { onMegKey(3) }
        PixelButton(410, 152, 60, 50, "BS", Sc01Palette.keyBg, Sc01Palette.keyFg, enabled = keysEnabled) { onMegKey(11) }

        PixelButton(5, 207, 90, 50, "STOP", Sc01Palette.keyBg, Sc01Palette.keyFg, enabled = keysEnabled, fontSize = 14) { onMegKey(16) }
        PixelButton(100, 207, 90, 50, "<<", Sc01Palette.keyBg, Sc01Palette.keyFg, enabled = keysEnabled, fontSize = 14) { onMegKey(20) }
        PixelButton(215, 207, 60, 50, "4", Sc01Palette.keyBg, Sc01Palette.keyFg, enabled = keysEnabled) { onMegKey(4) }
        PixelButton(280, 207, 60, 50, "5", Sc01Palette.keyBg, Sc01Palette.keyFg, enabled = keysEnabled) { onMegKey(5) }
        PixelButton(345, 207, 60, 50, "6", Sc01Palette.keyBg, Sc01Palette.keyFg, enabled = keysEnabled) { onMegKey(6) }
        PixelButton(410, 207, 60, 50, ".", Sc01Palette.keyBg, Sc01Palette.keyFg, enabled = keysEnabled) { onMegKey(12) }

        // The label text comes from the caller, but this button always sends code 15 whatever
        // startLabel says.
        PixelButton(5, 262, 90, 50, startLabel, Sc01Palette.keyBg, Sc01Palette.keyFg, enabled = keysEnabled, fontSize = 14) { onMegKey(15) }
        PixelButton(100, 262, 90, 50, "ENTER", Sc01Palette.keyBg, Sc01Palette.keyFg, enabled = keysEnabled, fontSize = 14) { onMegKey(14) }
        PixelButton(215, 262, 60, 50, "7", Sc01Palette.keyBg, Sc01Palette.keyFg, enabled = keysEnabled) { onMegKey(7) }
        PixelButton(280, 262, 60, 50, "8", Sc01Palette.keyBg, Sc01Palette.keyFg, enabled = keysEnabled) { onMegKey(8) }
        PixelButton(345, 262, 60, 50, "9", Sc01Palette.keyBg, Sc01Palette.keyFg, enabled = keysEnabled) { onMegKey(9) }
        PixelButton(410, 262, 60, 50, "0", Sc01Palette.keyBg, Sc01Palette.keyFg, enabled = keysEnabled) { onMegKey(0) }

        // Almost invisible tap area that triggers onSwap
        Box(modifier = Modifier.offset(360.dp, 52.dp).size(115.dp, 48.dp).background(Sc01Palette.canvasBlack.copy(alpha = 0.01f)).clickable(onClick = onSwap))
    }
}
