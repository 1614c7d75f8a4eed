/*
 * Draws a tuning spectrum on a Compose Canvas from a TunePlotStore: a labelled grid, one dot per
 * stored power sample for each visible slot, optional peak markers and two zoom indicators. Axis
 * bounds and step sizes are read from the store on every draw. freqToX and powerToY map values
 * into a plot area that leaves 36 px on the left and 18 px at the bottom. Taps along the right
 * edge call the zoom callbacks.
 */
package com.mirodex.sc01remote.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp

import com.mirodex.sc01remote.protocol.TunePlotStore

/**
 * CW-TUNE Spektrum: 24 Kanäle, X = Frequenz, Y = FWD-Power. Rohdaten aus [TunePlotStore].
 * Gridlines nach X/Y-Stepper; Peak-Marker je Kanal.
 * Interaktion: Tippen am rechten Rand oben → [onZoomOut], unten → [onZoomIn].
 */
@Composable
fun TunePlotCanvas(
    plot: TunePlotStore,
    generation: Int,
    /** Tippen rechts unten. */
    onZoomIn: () -> Unit,
    /** Tippen rechts oben. */
    onZoomOut: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val measurer = rememberTextMeasurer()
    val labelStyle = TextStyle(color = Color.White, fontSize = 9.sp)
    Canvas(
        modifier = modifier
            .fillMaxSize()
            .pointerInput(plot.maxY, generation) {
                detectTapGestures { tap ->
                    // Rechter +/−-Bereich → Zoom.
                    val w = size.width.toFloat()
                    // Only taps within 50 px of the right edge count: the top 100 px zoom out, the
                    // bottom 50 px zoom in, and taps in between do nothing.
                    if (tap.x >= w - 50f) {
                        if (tap.y < 100f) onZoomOut() else if (tap.y > size.height - 50f) onZoomIn()
                    }
                }
            },
    ) {
        // Liest die Generation, damit neue Samples ein Neuzeichnen auslösen.
        val sampleGeneration = generation
        val left = 36f
        val bottom = 18f
        // Sizes are clamped to at least 8 px and ranges to at least 1, so the mappers never divide
        // by zero on tiny canvases or collapsed bounds.
        val plotW = (size.width - left).coerceAtLeast(8f)
        val plotH = (size.height - bottom).coerceAtLeast(8f)
        val xRange = (plot.maxX - plot.minX).coerceAtLeast(1)
        val yRange = (plot.maxY - plot.minY).coerceAtLeast(1)

        drawRect(Color.Black)
        val grid = Color(0xFF888888)
        // Raster nach den Stepper-Schritten - bis max.
        var fx = plot.minX
        while (fx <= plot.maxX) {
            val px = freqToX(left, plot, plotW, xRange, fx)
            drawLine(grid, Offset(px, 0f), Offset(px, plotH), strokeWidth = 1f)
            val lbl = measurer.measure(fx.toString(), labelStyle)
            drawText(lbl, topLeft = Offset(px - 8f, plotH + 2f))
            fx += plot.stepXn
            // A step of zero or less would never advance, so the loop stops after the first
            // gridline.
            if (plot.stepXn <= 0) break
        }
        var fy = plot.minY
        while (fy <= plot.maxY) {
            val py = powerToY(plot, plotH, yRange, fy)
            drawLine(grid, Offset(left, py), Offset(size.width, py), strokeWidth = 1f)
            val lbl = measurer.measure(fy.toString(), labelStyle)
            drawText(lbl, topLeft = Offset(2f, py - 6f))
            fy += plot.stepYn
            if (plot.stepYn <= 0) break
        }

        // Caps the last drawn sample index at MAX_POINTS - 1; points run from index 0 up to it.
        val lastX = plot.highestSample.coerceAtMost(TunePlotStore.MAX_POINTS - 1)
        for (ch in 0 until TunePlotStore.SLOT_COUNT) {
            if (!plot.visible[ch]) continue
            // Slots beyond RF_CHANNEL_COUNT reuse colours because the index wraps.
            val col = Sc01Palette.channel[ch % TunePlotStore.RF_CHANNEL_COUNT]
            for (x in 0..lastX) {
                val y = plot.power[ch][x]
                // Samples equal to or outside the Y bounds are skipped, so points never sit on or
                // beyond the plot edges.
                if (y <= plot.minY || y >= plot.maxY) continue
                // The sample index is an offset from minX, e.g. minX 100 and x 5 plot at 105.
                val fkHz = plot.minX + x
                drawCircle(col, radius = 2f, center = Offset(freqToX(left, plot, plotW, xRange, fkHz), powerToY(plot, plotH, yRange, y)))
            }
        }
        // Peak-Marker je Kanal: senkrechte Linie und Punkt auf Peak-Power.
        if (plot.showPeakLines) {
            for (ch in 0 until TunePlotStore.SLOT_COUNT) {
                if (!plot.visible[ch]) continue
                // Slots without a positive peak power get no marker.
                if (plot.peakPower[ch] <= 0) continue
                val col = Sc01Palette.channel[ch % TunePlotStore.RF_CHANNEL_COUNT]
                val px = freqToX(left, plot, plotW, xRange, plot.peakFreq[ch])
                drawLine(col.copy(alpha = 0.6f), Offset(px, 0f), Offset(px, plotH), strokeWidth = 1f)
                drawCircle(col, radius = 4f, center = Offset(px, powerToY(plot, plotH, yRange, plot.peakPower[ch])))
            }
        }

        // Zoom-Indikatoren rechts: oben − , unten +.
        drawCircle(Color.White, radius = 3f, center = Offset(size.width - 20f, 16f), style = Stroke(width = 2f))
        drawCircle(Color.White, radius = 3f, center = Offset(size.width - 20f, plotH - 16f), style = Stroke(width = 2f))
        if (sampleGeneration < 0) return@Canvas
    }
}

/**
 * Linear map; e.g. minX 100, maxX 200 and plotW 264 turn 150 into 50*264/100+36 = 168.
 */
private fun freqToX(left: Float, plot: TunePlotStore, plotW: Float, xRange: Int, fkHz: Int): Float =
    (fkHz - plot.minX) * plotW / xRange + left

/**
 * Y grows downward, so maxY maps to 0; e.g. minY 0, maxY 100 and plotH 182 turn power 25 into
 * 75*182/100 = 136.5.
 */
private fun powerToY(plot: TunePlotStore, plotH: Float, yRange: Int, y: Int): Float =
    (plot.maxY - y) * plotH / yRange
