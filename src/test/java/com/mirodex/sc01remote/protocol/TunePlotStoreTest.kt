/*
 * Checks TunePlotStore through its public fields and constants. The tests cover how a frequency
 * range is set up and cleared, which samples are dropped, the peak threshold and the scale it
 * sets, the zoom floor, and how channel toggles spread across slots. The last test checks the
 * key-line format from KeyTables.
 */
package com.mirodex.sc01remote.protocol

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TunePlotStoreTest {
    /**
     * JUnit 4 makes a new test-class instance for each test method, so each test starts from a
     * fresh store.
     */
    private val plot = TunePlotStore()

    @Test
    fun frequencyRangeDefaultsToA500SpanAndClears() {
        plot.addPoint(0, 9010, 1500)
        // A max below the min gives a span of min+500 (7000 gives 7500). The call also clears the
        // earlier sample and sets scanning.
        plot.setFrequencyRange(7000, 6000)
        assertEquals(7000, plot.minX)
        assertEquals(7500, plot.maxX)
        assertEquals(100, plot.stepXn)
        assertTrue(plot.scanning)
        // The sample at 9010 was stored at index 10, since the index is the frequency minus 9000
        // (compare 9023 at index 1023 below). After the range call it reads 0.
        assertEquals(0, plot.power[0][10])
        plot.setFrequencyRange(7000, 7200)
        assertEquals(7200, plot.maxX)
    }

    @Test
    fun samplesOutsideTheRangeOrSlotsAreIgnored() {
        // 8999 falls just below the first index. 9000+MAX_POINTS falls one past the last index.
        // SLOT_COUNT and -1 fall just outside the slot range.
        plot.addPoint(0, 8999, 1500)
        plot.addPoint(0, 9000 + TunePlotStore.MAX_POINTS, 1500)
        plot.addPoint(TunePlotStore.SLOT_COUNT, 9001, 1500)
        plot.addPoint(-1, 9001, 1500)
        assertTrue(plot.power.all { slot -> slot.all { it == 0 } })
        assertEquals(0, plot.highestSample)
        // This is the highest valid slot and point index in this test, and it also sets
        // highestSample.
        plot.addPoint(23, 9000 + 1023, 7)
        assertEquals(7, plot.power[23][1023])
        assertEquals(1023, plot.highestSample)
    }

    @Test
    fun peaksNeedAPowerOf1000AndSetTheScale() {
        // A power of 999 falls just under the 1000 threshold, so slot 0 gets no peak. Slot 1 peaks
        // at its stronger sample, 9201 at 1450.
        plot.addPoint(0, 9100, 999)
        plot.addPoint(1, 9200, 1000)
        plot.addPoint(1, 9201, 1450)
        plot.analyzePeaks()
        assertEquals(0, plot.peakFreq[0])
        assertEquals(0, plot.peakPower[0])
        assertEquals(9201, plot.peakFreq[1])
        assertEquals(1500, plot.maxY)
        assertEquals("0", plot.rfPeakLabel[0])
        // The label reads 10 below the peak frequency: 9201 gives "9191".
        assertEquals("9191", plot.rfPeakLabel[1])
        // While scanning, analysis records no new peak even for 2000, and markPeaks leaves the
        // peak lines hidden.
        plot.markScanning(true)
        plot.addPoint(0, 9100, 2000)
        plot.analyzePeaks()
        plot.markPeaks()
        assertEquals(0, plot.peakFreq[0])
        assertFalse(plot.showPeakLines)
    }

    @Test
    fun zoomOutStopsAtTheFloor() {
        plot.zoomOut()
        plot.zoomOut()
        plot.zoomOut()
        plot.zoomOut()
        plot.zoomOut()
        // Five calls leave maxY at 600, and stepYn is one fifth of it. A zoomIn then adds 100.
        assertEquals(600, plot.maxY)
        assertEquals(120, plot.stepYn)
        plot.zoomIn()
        assertEquals(700, plot.maxY)
    }

    @Test
    fun aChannelIsToggledOnEveryMux() {
        plot.toggleRfChannel(5)
        val hidden = (0 until TunePlotStore.SLOT_COUNT).filter { !plot.visible[it] }
        // Channel 5 hides every sixth slot, starting at 5.
        assertEquals(listOf(5, 11, 17, 23), hidden)
        plot.toggleRfChannel(6)
        plot.toggleRfChannel(5)
        // Channel 6 changes no slot here, and a second toggle of 5 restores its slots, so every
        // slot is visible again.
        assertArrayEquals(BooleanArray(TunePlotStore.SLOT_COUNT) { true }, plot.visible)
    }

    @Test
    fun keyLinesAreXScreenStarButton() {
        // A key line is "X", the screen id, "*", the button number and a newline. MEG gives 5,
        // TUNE gives 8 and CLEAR gives 101.
        assertEquals("X5*13\n", KeyTables.xStar(ScreenIds.MEG, 13))
        assertEquals("X8*101\n", KeyTables.xStar(ScreenIds.TUNE, TitleButtons.CLEAR))
    }
}
