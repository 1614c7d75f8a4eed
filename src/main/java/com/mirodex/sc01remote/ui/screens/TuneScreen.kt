/*
 * Lays out the TUNE screen on the 480x320 canvas: the home mark and a left column of graph keys,
 * the plot box to their right, and two rows of play keys below. Graph keys call their own
 * callbacks. SCAN to SAVE and the channel keys all go through onPlay with a TuneButtons id, and
 * only those two rows follow keysEnabled.
 */
package com.mirodex.sc01remote.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mirodex.sc01remote.protocol.TunePlotStore
import com.mirodex.sc01remote.protocol.TuneButtons
import com.mirodex.sc01remote.ui.HomeMarkButton
import com.mirodex.sc01remote.ui.PixelButton
import com.mirodex.sc01remote.ui.Sc01Canvas
import com.mirodex.sc01remote.ui.Sc01Palette
import com.mirodex.sc01remote.ui.TunePlotCanvas

/**
 * The plot on the right, clear and zoom keys under home, the TUNE keys in two rows below.
 */
@Composable
fun TuneScreen(
    keysEnabled: Boolean,
    plot: TunePlotStore,
    plotGeneration: Int,
    onPlay: (Int) -> Unit,
    onBack: () -> Unit,
    onClearGraph: () -> Unit,
    onGraphLarger: () -> Unit,
    onGraphSmaller: () -> Unit,
) {
    Sc01Canvas {
        HomeMarkButton(5, 2, onBack)
        // The plot box spans x 100 to 475 and y 2 to 230, clear of the 90-wide left column. Zoom
        // taps on the plot call the same callbacks as the + and − keys.
        Box(modifier = Modifier.offset(100.dp, 2.dp).size(375.dp, 228.dp)) {
            TunePlotCanvas(plot, plotGeneration, onZoomIn = onGraphLarger, onZoomOut = onGraphSmaller)
        }
        PixelButton(5, 56, 90, 54, "CLR GRAPH", Sc01Palette.keyBg, Sc01Palette.keyFg, onClick = onClearGraph)
        PixelButton(5, 114, 90, 54, "+", Sc01Palette.keyBg, Sc01Palette.keyFg, fontSize = 20, onClick = onGraphLarger)
        PixelButton(5, 172, 90, 54, "−", Sc01Palette.keyBg, Sc01Palette.keyFg, fontSize = 20, onClick = onGraphSmaller)
        val keys = listOf(
            TuneButtons.SCAN to "SCAN",
            TuneButtons.ANALYZE to "ANALYZE",
            TuneButtons.APPLY to "APPLY",
            TuneButtons.STOP to "STOP",
            TuneButtons.SAVE to "SAVE",
        )
        // Five keys at a 94 pitch end at x 471 (5 + 4 * 94 + 90), inside the 480-unit width.
        keys.forEachIndexed { i, (id, label) ->
            PixelButton(5 + i * 94, 234, 90, 40, label, Sc01Palette.keyBg, Sc01Palette.keyFg, keysEnabled, 13) { onPlay(id) }
        }
        // Channel keys send CH0 + ch, so channel ids must run consecutively from CH0.
        // Sc01Palette.channel needs an entry for each of the RF_CHANNEL_COUNT channels, and the
        // label CHn shows ch + 1.
        for (ch in 0 until TunePlotStore.RF_CHANNEL_COUNT) {
            PixelButton(5 + ch * 78, 278, 74, 38, "CH${ch + 1}", Sc01Palette.keyBg, Sc01Palette.channel[ch],
                keysEnabled, 13) { onPlay(TuneButtons.CH0 + ch) }
        }
    }
}
