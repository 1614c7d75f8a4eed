/*
 * Draws the Meg01 control panel: a home mark, a left column of four command buttons, and static
 * labels on the right. CLR calls onClear, and the other three send a Meg01Buttons id through
 * onMeg01. keysEnabled and diagArmed decide which buttons are active.
 */
package com.mirodex.sc01remote.ui.screens

import androidx.compose.runtime.Composable
import com.mirodex.sc01remote.protocol.Meg01Buttons
import com.mirodex.sc01remote.ui.HomeMarkButton
import com.mirodex.sc01remote.ui.PixelButton
import com.mirodex.sc01remote.ui.PixelLabel
import com.mirodex.sc01remote.ui.Sc01Canvas
import com.mirodex.sc01remote.ui.Sc01Palette

@Composable
fun Meg01Screen(
    keysEnabled: Boolean,
    diagArmed: Boolean,
    onMeg01: (Int) -> Unit,
    onHome: () -> Unit,
    onClear: () -> Unit,
) {
    Sc01Canvas {
        HomeMarkButton(5, 5, onHome)
        // Buttons sit on a 55-pixel step (60, 115, 170, 225) with height 50, leaving a 5-pixel
        // gap; CLR needs only keysEnabled.
        PixelButton(5, 60, 130, 50, "CLR", Sc01Palette.keyBg, Sc01Palette.keyFg, keysEnabled, fontSize = 14, onClear)
        // BACK and FORWARD stay inactive until diagArmed is also true.
        PixelButton(5, 115, 130, 50, "<<BACK", Sc01Palette.keyBg, Sc01Palette.keyFg, keysEnabled && diagArmed, 14) {
            onMeg01(Meg01Buttons.BACK)
        }
        PixelButton(5, 170, 130, 50, "FORWORD>>", Sc01Palette.keyBg, Sc01Palette.keyFg, keysEnabled && diagArmed, 12) {
            onMeg01(Meg01Buttons.FORWARD)
        }
        PixelButton(5, 225, 130, 50, "DIAG LCD", Sc01Palette.keyBg, Sc01Palette.keyFg, keysEnabled, 14) {
            onMeg01(Meg01Buttons.DIAG_LCD)
        }
        // These labels draw a fixed vertical scale from + down to -, with no state behind it.
        PixelLabel(160, 10, 40, 20, "4-20", Sc01Palette.keyDisabledFg, fontSize = 11)
        PixelLabel(150, 30, 40, 40, "+", Sc01Palette.keyDisabledFg, fontSize = 18)
        PixelLabel(155, 90, 30, 170, "|", Sc01Palette.keyDisabledFg, fontSize = 14)
        PixelLabel(150, 280, 40, 40, "-", Sc01Palette.keyDisabledFg, fontSize = 18)
        PixelLabel(210, 10, 265, 20, "dump lines after PR-F", Sc01Palette.white, fontSize = 11)
        PixelLabel(210, 30, 265, 20, "press DIAG LCD first", Sc01Palette.keyFg, fontSize = 11)
    }
}
