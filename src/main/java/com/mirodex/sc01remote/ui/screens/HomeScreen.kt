/*
 * Draws the home menu: a caption, a 4x2 grid of eight tiles whose taps report a HomeButtons id
 * through onTile, and an optional yellow message strip below the grid.
 */
package com.mirodex.sc01remote.ui.screens

import androidx.compose.runtime.Composable
import com.mirodex.sc01remote.protocol.HomeButtons
import com.mirodex.sc01remote.ui.PixelButton
import com.mirodex.sc01remote.ui.PixelLabel
import com.mirodex.sc01remote.ui.Sc01Canvas
import com.mirodex.sc01remote.ui.Sc01Palette

@Composable
fun HomeScreen(
    stubMessage: String?,
    onTile: (Int) -> Unit,
) {
    // Index i pairs labels[i] with ids[i], so both lists must keep the same order and length.
    val labels = listOf(
        "SETTINGS",
        "SD Card",
        "TUNE",
        "MEG",
        "BLE",
        "WIFI",
        "SECS",
        "SIMPLE",
    )
    val ids = listOf(
        HomeButtons.SETTINGS,
        HomeButtons.SD,
        HomeButtons.TUNE,
        HomeButtons.MEG,
        HomeButtons.BLE,
        HomeButtons.WIFI,
        HomeButtons.SECS,
        HomeButtons.SIMPLE,
    )
    Sc01Canvas {
        PixelLabel(20, 8, 440, 28, "©2023, Acme Instruments…", Sc01Palette.white, fontSize = 14)
        // 4x2 grid of tiles
        for (i in labels.indices) {
            // Column step is 109 and row step is 102; for example, i = 5 gives col 1, row 1, so x
            // = 129, y = 162.
            val col = i % 4
            val row = i / 4
            val x = 20 + col * 109
            val y = 60 + row * 102
            // This flag only picks the background colour; the button itself is passed enabled =
            // true, so every tile stays clickable.
            val enabled = ids[i] == HomeButtons.TUNE || ids[i] == HomeButtons.MEG || ids[i] == HomeButtons.BLE || ids[i] == HomeButtons.SETTINGS
            PixelButton(
                left = x,
                top = y,
                width = 99,
                height = 72,
                label = labels[i],
                background = if (enabled) Sc01Palette.titleBar else Sc01Palette.keyDisabledBg,
                foreground = Sc01Palette.white,
                enabled = true,
                fontSize = 12,
                onClick = { onTile(ids[i]) },
            )
        }
        // A null, empty or blank message hides the strip.
        val stub = stubMessage?.takeIf { it.isNotBlank() }
        if (stub != null) {
            PixelLabel(
                20,
                280,
                440,
                24,
                stub,
                Sc01Palette.yellowBg,
                fontSize = 14,
            )
        }
    }
}
