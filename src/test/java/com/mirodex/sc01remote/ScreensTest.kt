/*
 * Tests the other screens through the real activity and view model: the home tiles, the MEG keypad
 * and line strips, the MEG01 step keys, and the TUNE plot. Most tests end by going home, idling
 * 300 ms and comparing the X lines the board received, so the exact order of key and screen-change
 * lines is part of what they pin down. xSent keeps only the lines that start with X.
 */
package com.mirodex.sc01remote

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ScreensTest : AppHarness() {

    private fun xSent() = sent().filter { it.startsWith("X") }

    @Test
    fun homeTilesOpenTheirScreensOrSayNotInThisApp() {
        connect()
        home()
        click("TUNE")
        assertEquals(AppScreen.Tune, vm.screen.value)
        home()
        click("MEG")
        assertEquals(AppScreen.Meg, vm.screen.value)
        home()
        click("BLE")
        assertEquals(AppScreen.Ble, vm.screen.value)
        home()
        click("SETTINGS")
        assertTrue(shows("SYSTEM"))
        home()
        idle(300)
        // Matching the TUNE and MEG tests below, TUNE enters with X0*2 and leaves with X8*100, and
        // MEG enters with X0*3 and leaves with X5*100; X0*4 follows.
        assertEquals(listOf("X0*2", "X8*100", "X0*3", "X5*100", "X0*4"), xSent().take(5))
        // Tiles without a screen show a notice that is gone within 1.5 s, and the app stays on
        // Home.
        for (tile in listOf("SD Card", "WIFI", "SECS", "SIMPLE")) {
            click(tile)
            assertTrue(shows("not in this app"))
            idle(1500)
            assertFalse(shows("not in this app"))
        }
        assertEquals(AppScreen.Home, vm.screen.value)
    }

    @Test
    fun megKeysGoOutOneByOneAndLinesFillTheStrips() {
        idle(5000)
        home()
        click("MEG")
        // Before any link exists, the MEG keypad keys are disabled.
        rule.onNodeWithText("1").assertIsNotEnabled()
        home()
        click("BLE")
        board.advertise()
        idle()
        click("MEG-SC01  ${board.address}")
        click("CONNECT")
        idle(5000)
        home()
        click("MEG")
        board.writes.clear()
        // Each key sends X5 with its own code: PROG 13, DIAG 17, BS 11, << 20, . 12, ENTER 14, and
        // each digit as itself. The board acks every key, so no floor line is logged.
        for (key in listOf("PROG", "DIAG", "1", "BS", "<<", ".", "9", "0", "ENTER")) {
            click(key)
        }
        assertTrue(shows("SAVE"))
        idle()
        assertEquals(listOf("X5*13", "X5*17", "X5*1", "X5*11", "X5*20", "X5*12", "X5*9", "X5*0", "X5*14"), xSent())
        assertFalse(log().any { it.startsWith("X* floor") })
        click("STOP")
        assertTrue(shows("START"))
        // A line starting Ln* fills strip n with the text after the star. The bounds check fixes
        // the Q-to-Z span in strip 0 against the W-to-V span in strip 1 at a ratio of 26/3.
        board.sendLine("L0*Q\u0089Z")
        board.sendLine("L1*W\u0081\u0082\u00E2V")
        board.sendLine("L4*small")
        idle()
        assertEquals("Q\u0089Z", vm.megLines.value[0])
        assertTrue(shows("small"))
        val q = rule.onNodeWithText("Q").getBoundsInRoot().left
        val z = rule.onNodeWithText("Z").getBoundsInRoot().left
        val w = rule.onNodeWithText("W").getBoundsInRoot().left
        val v = rule.onNodeWithText("V").getBoundsInRoot().left
        assertEquals(26f / 3f, (z - q) / (v - w), 0.01f)
        click("CLR")
        click("FN")
        assertEquals(AppScreen.Meg01, vm.screen.value)
        home()
        click("MEG")
        // On MEG the home mark sits at (5, 100), so the tap at (417, 76) is placed from there, and
        // it opens MEG01 just as FN does.
        tapCanvas(417f, 76f, homeX = 5, homeY = 100)
        assertEquals(AppScreen.Meg01, vm.screen.value)
        home()
        click("MEG")
        home()
        idle(300)
        // The nine keypad lines come first. The tail then fixes the codes and order for STOP, CLR,
        // FN, the canvas tap and each screen change.
        assertEquals(listOf("X5*16", "X5*101", "X5*103", "X7*100", "X0*3", "X5*102", "X7*100", "X0*3", "X5*100"), xSent().drop(9))
    }

    @Test
    fun meg01StepKeysWaitForDiagLcd() {
        connect()
        home()
        click("MEG")
        click("FN")
        // The MEG01 step keys start disabled. Calling sendMeg01 directly is also refused, with a
        // log line and nothing sent, until DIAG LCD has been pressed.
        rule.onNodeWithText("<<BACK").assertIsNotEnabled()
        board.writes.clear()
        vm.sendMeg01(0)
        vm.sendMeg01(1)
        idle()
        assertEquals("BACK/FORWARD gated until DIAG LCD", log().last())
        assertTrue(xSent().isEmpty())
        click("DIAG LCD")
        click("<<BACK")
        click("FORWORD>>")
        click("CLR")
        home()
        idle(300)
        // DIAG LCD goes out as X7*2 and the step keys as X7*0 and X7*1, followed by CLR and then
        // leaving the screen.
        assertEquals(listOf("X7*2", "X7*0", "X7*1", "X7*101", "X7*100"), xSent())
        assertEquals(AppScreen.Home, vm.screen.value)
    }

    @Test
    fun tuneKeysDriveThePlot() {
        connect()
        home()
        click("TUNE")
        val plot = vm.plot
        click("SCAN")
        // ANALYZE while scanning leaves the peaks at 0. After STOP, it finds 9100 for curve 0 and
        // 9300 for curve 7 from the hand-added points. APPLY is what turns the peak lines on.
        assertTrue(plot.scanning)
        plot.addPoint(0, 9100, 1500)
        plot.addPoint(7, 9300, 1200)
        click("ANALYZE")
        assertEquals(0, plot.peakFreq[0])
        click("STOP")
        assertFalse(plot.scanning)
        click("ANALYZE")
        assertEquals(9100, plot.peakFreq[0])
        assertEquals(9300, plot.peakFreq[7])
        assertFalse(plot.showPeakLines)
        click("APPLY")
        assertTrue(plot.showPeakLines)
        click("SAVE")
        // CH2 hides curves 1, 7, 13 and 19 (a stride of six), and a second tap shows them again.
        click("CH2")
        assertFalse(plot.visible[1] || plot.visible[7] || plot.visible[13] || plot.visible[19])
        click("CH2")
        assertTrue(plot.visible[7])
        val maxY = plot.maxY
        // + and − move maxY by 100. A tap near the plot's bottom right zooms like +, and one near
        // its top right zooms like −.
        click("+")
        assertEquals(maxY + 100, plot.maxY)
        click("−")
        assertEquals(maxY, plot.maxY)
        tapCanvas(470f, 225f, homeX = 5, homeY = 2)
        assertEquals(maxY + 100, plot.maxY)
        tapCanvas(470f, 20f, homeX = 5, homeY = 2)
        assertEquals(maxY, plot.maxY)
        // CLR GRAPH zeroes the power samples and hides the peak lines.
        click("CLR GRAPH")
        assertEquals(0, plot.power[0][100])
        assertFalse(plot.showPeakLines)
        home()
        idle(300)
        // The zoom keys and canvas taps send nothing. The list holds only the play ids (SCAN 0,
        // ANALYZE 1, APPLY 2, STOP 3, SAVE 4, CH2 6), then X8*101 and the X8*100 sent on leaving.
        assertEquals(
            listOf("X0*2", "X8*0", "X8*1", "X8*3", "X8*1", "X8*2", "X8*4", "X8*6", "X8*6", "X8*101", "X8*100"),
            xSent(),
        )
    }
}
