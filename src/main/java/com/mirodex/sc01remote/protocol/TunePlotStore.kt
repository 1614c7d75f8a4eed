/*
 * Keeps tune-plot sample buffers for each slot, indexed by frequency offset from minX, along with
 * the axis range, peak results and visibility flags, and signals redraws by incrementing a
 * StateFlow counter. Incoming lines go through parseIncoming either to an action handler, which
 * stops the scan or sets a new frequency range that resets all buffers, or to a sample handler
 * that writes power values through addPoint with throttled redraws. Once scanning is off,
 * analyzePeaks and markPeaks derive the peaks and rescale the Y axis. All state lives in plain
 * mutable arrays and fields.
 */
package com.mirodex.sc01remote.protocol

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Tune plot model.
 *
 * Incoming protocol lines are fed to [parseIncoming]; observers watch [generation] to redraw.
 * Holds the per-slot frequency/power buffers, the plot range, peak analysis, channel
 * visibility and zoom state.
 */
class TunePlotStore {
    /**
     * power[slot][i] holds the forward power at frequency minX + i, and entries that were never
     * written stay 0.
     */
    val power: Array<IntArray> = Array(SLOT_COUNT) { IntArray(MAX_POINTS) }
    /**
     * toggleRfChannel flips all slots of one RF channel together, across every mux group.
     */
    val visible: BooleanArray = BooleanArray(SLOT_COUNT) { true }
    val peakFreq: IntArray = IntArray(SLOT_COUNT)
    val peakPower: IntArray = IntArray(SLOT_COUNT)
    val rfPeakLabel: Array<String> = Array(RF_CHANNEL_COUNT) { "0" }

    /**
     * Largest index written by addPoint; it only grows until clear resets it to 0.
     */
    var highestSample = 0
        private set

    var scanning: Boolean = false
        private set
    var showPeakLines: Boolean = false
        private set

    var minX: Int = 9000
        private set
    var maxX: Int = 10000
        private set
    var minY: Int = 0
        private set
    var maxY: Int = 1000
        private set
    var stepXn: Int = 200
        private set
    var stepYn: Int = 200
        private set

    private val _generation = MutableStateFlow(0)
    /** Bumped whenever the plot must be redrawn. */
    val generation: StateFlow<Int> = _generation

    /**
     * Milliseconds on a monotonic clock at the last redraw signal; the sample throttle compares
     * against it.
     */
    private var lastBumpMs = 0L
    private fun now(): Long = System.nanoTime() / 1_000_000

    fun clear() {
        for (i in 0 until SLOT_COUNT) {
            power[i].fill(0)
            peakFreq[i] = 0
            peakPower[i] = 0
        }
        for (i in rfPeakLabel.indices) rfPeakLabel[i] = "0"
        showPeakLines = false
        highestSample = 0
        bump()
    }

    fun requestDraw() = bump()

    /** Mark the scan active/inactive; redraws only on a change. */
    fun markScanning(active: Boolean) {
        if (scanning == active) return
        scanning = active
        bump()
    }

    fun setFrequencyRange(startFreq: Int, stopFreq: Int) {
        // A stop at or below start becomes start + 500; for example, start 9500 and stop 9400 give
        // 9500 to 10000, so stepXn is 100.
        val stopF = if (stopFreq > startFreq) stopFreq else startFreq + 500
        minX = startFreq
        maxX = stopF
        val span = maxX - minX
        stepXn = (span / 5).let { if (it < 1) 1 else it }
        scanning = true
        showPeakLines = false
        clear()
    }

    /** Record one sample. [slot] is the slot index 0-(SLOT_COUNT-1); [frequency] is the absolute frequency. */
    fun addPoint(slot: Int, frequency: Int, forwardPower: Int) {
        if (slot !in 0 until SLOT_COUNT) return
        // Example: with minX 9000, frequency 9100 lands at index 100; frequencies below minX or
        // 1024 or more above it are dropped silently.
        val idx = frequency - minX
        if (idx !in 0 until MAX_POINTS) return
        power[slot][idx] = forwardPower
        if (idx > highestSample) highestSample = idx
    }

    fun toggleRfChannel(rfChannel: Int) {
        if (rfChannel !in 0 until RF_CHANNEL_COUNT) return
        val on = !visible[rfChannel]
        for (m in 0 until MUX_MAX) {
            // Slots are laid out by mux group, so RF channel 2 covers slots 2, 8, 14 and 20, and
            // the new state comes from the first group's slot.
            val slot = m * RF_CHANNEL_COUNT + rfChannel
            if (slot < visible.size) visible[slot] = on
        }
        bump()
    }

    fun zoomIn() {
        maxY += 100
        // Step is the Y span divided by 50, rounded down, then times 10: a span of 1100 gives 22 ×
        // 10 = 220.
        stepYn = (((maxY - minY) / 50) * 10).let { if (it < 1) 1 else it }
        bump()
    }

    fun zoomOut() {
        // From 700 it goes to 600, and from 600 it stays, because 500 is not allowed.
        if (maxY - 100 <= 500) return
        maxY -= 100
        stepYn = (((maxY - minY) / 50) * 10).let { if (it < 1) 1 else it }
        bump()
    }

    /** Find each slot's strongest frequency and label the six RF peaks. Disabled while scanning. */
    fun analyzePeaks() {
        if (scanning) return
        for (slot in 0 until SLOT_COUNT) {
            var maxVal = 0
            // Because the comparison is strict, ties keep the lowest frequency, and a slot with no
            // positive sample keeps minX.
            var maxFreq = minX
            for (i in 0 until MAX_POINTS) {
                val value = power[slot][i]
                if (value > maxVal) {
                    maxVal = value
                    maxFreq = minX + i
                }
            }
            if (maxVal < PEAK_MIN_POWER) {
                peakPower[slot] = 0
                peakFreq[slot] = 0
            } else {
                peakPower[slot] = maxVal
                peakFreq[slot] = maxFreq
            }
        }

        var globalMax = 0
        for (v in peakPower) if (v > globalMax) globalMax = v
        if (globalMax >= PEAK_MIN_POWER) {
            // Rounds up past globalMax to the next hundred: 1234 gives 1300, and 1200 also gives
            // 1300.
            maxY = ((globalMax + 100) / 100) * 100
            stepYn = (((maxY - minY) / 50) * 10).let { if (it < 1) 1 else it }
        }

        for (rf in 0 until RF_CHANNEL_COUNT) {
            // Only slots 0–5 are labelled, shifted down by 10: a peak at 9510 shows "9500", and a
            // peak of 10 or less shows "0".
            rfPeakLabel[rf] = if (peakFreq[rf] > 10) (peakFreq[rf] - 10).toString() else "0"
        }
        bump()
    }

    /** Draw the peak-marker lines. Disabled while scanning. */
    fun markPeaks() {
        if (scanning) return
        showPeakLines = true
        bump()
    }

    /**
     * Feed one complete payload line. Handles both tune-plot line forms; everything else is
     * ignored.
     */
    fun parseIncoming(line: String) {
        if (line.startsWith("")) {
            parseAction(line.substring(2).trim())
        } else if (line.startsWith("")) {
            parseTuneSample(line.substring(2).trim())
        }
    }

    private fun parseAction(body: String) {
        val parts = body.split(*charArrayOf()).filter { it.isNotEmpty() }
        if (parts.isEmpty() || !parts[0].startsWith("")) return
        val t = parts[0].substring(1).toIntOrNull() ?: return
        when (t) {
            255 -> {
                // Ends the scan but keeps the buffers and range as they are.
                scanning = false
                bump()
            }
            254 -> {
                // parts[1] is skipped, so the start and stop frequencies are the third and fourth
                // tokens.
                if (parts.size < 4) return
                val startF = parts[2].toIntOrNull() ?: return
                val stopF = parts[3].toIntOrNull() ?: return
                setFrequencyRange(startF, stopF)
            }
            else -> Unit
        }
    }

    private fun parseTuneSample(body: String) {
        // key  freq pwr f pwr f pwr ...
        val parts = body.split(*charArrayOf()).filter { it.isNotEmpty() }
        if (parts.isEmpty() || !parts[0].startsWith("")) return
        val key = parts[0].substring(1).toIntOrNull() ?: return
        // key is the base slot, and pairs fill slots key, key + 1 and onward; with key 20 and six
        // pairs, only slots 20–23 are written.
        if (key > 23) return

        var ch = 0
        var i = 1
        while (i + 1 < parts.size && ch < RF_CHANNEL_COUNT) {
            // The first non-numeric value stops parsing, and pairs already written stay.
            val f = parts[i].toIntOrNull() ?: break
            val p = parts[i + 1].toIntOrNull() ?: break
            addPoint(key + ch, f, p)
            i += 2
            ch++
        }

        // Throttle redraws while samples stream in.
        val t = now()
        // Within 50 ms of any bump, samples are stored without a redraw and appear on the next
        // bump.
        if (t - lastBumpMs < DRAW_PERIOD_MS) return
        lastBumpMs = t
        bump()
    }

    private fun bump() {
        // Explicit redraws also restart the sample throttle window.
        lastBumpMs = now()
        _generation.value = _generation.value + 1
    }

    companion object {
        const val SLOT_COUNT = 24
        const val RF_CHANNEL_COUNT = 6
        const val MUX_MAX = 4
        const val MAX_POINTS = 1024
        const val PEAK_MIN_POWER = 1000
        private const val DRAW_PERIOD_MS = 50L
    }
}
