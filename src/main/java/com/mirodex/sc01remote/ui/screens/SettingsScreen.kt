/*
 * Draws the settings screen on an Sc01Canvas at fixed pixel coordinates, showing revision lines
 * for the phone, the SC01 and three 407 slots. Each line's highlight comes from
 * FirmwareSelectState, and taps are passed up through callbacks. The caller owns and updates all
 * state, and the screen redraws from whatever it is given.
 */
package com.mirodex.sc01remote.ui.screens

import androidx.compose.runtime.Composable

import com.mirodex.sc01remote.FirmwarePanelState
import com.mirodex.sc01remote.FirmwareSelectState
import com.mirodex.sc01remote.protocol.FirmwareRevCache
import com.mirodex.sc01remote.ui.HomeMarkButton
import com.mirodex.sc01remote.ui.PixelButton
import com.mirodex.sc01remote.ui.PixelLabel
import com.mirodex.sc01remote.ui.Sc01Canvas
import com.mirodex.sc01remote.ui.Sc01Palette

@Composable
fun SettingsScreen(
    panel: FirmwarePanelState,
    select: FirmwareSelectState,
    status: String,
    onHome: () -> Unit,
    onTogglePhone: () -> Unit,
    onToggleSc01: () -> Unit,
    onToggle407: (Int) -> Unit,
    onDownload: () -> Unit,
    onUpdate: () -> Unit,
) {
    Sc01Canvas {
        HomeMarkButton(5, 2, onHome)
        PixelLabel(108, 14, 280, 28, "SETTINGS", Sc01Palette.white, 16)
        PixelLabel(20, 52, 440, 24, "SYSTEM", Sc01Palette.white, 18)
        PixelLabel(20, 80, 440, 22, "Phone:  ${panel.androidCaption}", Sc01Palette.keyFg, 14,
            selected = select.phone, onClick = onTogglePhone)
        PixelLabel(20, 106, 440, 22, "SC01:   ${panel.sc01Rev}", Sc01Palette.keyFg, 14,
            selected = select.sc01, onClick = onToggleSc01)
        // If meg407Slots has fewer than three entries, getOrElse fills each missing row with
        // EMPTY_SLOT. For example, one entry shows one revision and two empty rows.
        val meg = panel.meg407Slots
        PixelLabel(20, 140, 440, 22, meg.getOrElse(0) { FirmwareRevCache.EMPTY_SLOT }, Sc01Palette.keyFg, 14,
            selected = select.meg407[0], onClick = { onToggle407(0) })
        PixelLabel(20, 164, 440, 22, meg.getOrElse(1) { FirmwareRevCache.EMPTY_SLOT }, Sc01Palette.keyFg, 14,
            selected = select.meg407[1], onClick = { onToggle407(1) })
        PixelLabel(20, 188, 440, 22, meg.getOrElse(2) { FirmwareRevCache.EMPTY_SLOT }, Sc01Palette.keyFg, 14,
            selected = select.meg407[2], onClick = { onToggle407(2) })
        PixelButton(20, 224, 140, 40, "DOWNLOAD", Sc01Palette.titleBar, Sc01Palette.white, true, 14, onDownload)
        // Sits at x 180, leaving a 20-pixel gap after DOWNLOAD, which spans 20 to 160.
        PixelButton(180, 224, 140, 40, "UPDATE", Sc01Palette.titleBar, Sc01Palette.white, true, 14, onUpdate)
        PixelLabel(20, 272, 440, 36, status, Sc01Palette.white, 12)
    }
}
