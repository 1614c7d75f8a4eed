package com.mirodex.sc01remote

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import stubs.Sc01DeviceStandIn

/** MainActivity with the real view model, and the stand-in board beside it. */
abstract class AppHarness {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    lateinit var board: Sc01DeviceStandIn
    val vm: Sc01ViewModel get() = ViewModelProvider(rule.activity)[Sc01ViewModel::class.java]

    @Before
    fun standIn() {
        board = Sc01DeviceStandIn(rule.activity)
    }

    fun idle(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        rule.waitForIdle()
    }

    fun click(text: String) {
        rule.onNodeWithText(text).performClick()
        idle()
    }

    fun home() {
        rule.onNodeWithContentDescription("Home").performClick()
        idle()
    }

    /** Taps the point (x, y) of the 480x320 canvas, placed from the home mark at (homeX, homeY). */
    fun tapCanvas(x: Float, y: Float, homeX: Int, homeY: Int) {
        val mark = rule.onNodeWithContentDescription("Home").getBoundsInRoot()
        val scale = (mark.right - mark.left) / 90f
        val px = with(rule.density) { (mark.left + scale * (x - homeX)).toPx() }
        val py = with(rule.density) { (mark.top + scale * (y - homeY)).toPx() }
        rule.onRoot().performTouchInput { click(Offset(px, py)) }
        idle()
    }

    /** Runs the main looper in 50 ms steps, letting real IO threads finish, until [done] holds. */
    fun waitFor(done: () -> Boolean) {
        repeat(2000) {
            if (done()) return
            Thread.sleep(5)
            idle(50)
        }
        throw AssertionError("timed out, status: ${vm.firmwareStatus.value} log: ${log().takeLast(12)}")
    }

    fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    fun log() = vm.logLines.value.map { it.text }

    /** The text lines the board got, in order. */
    fun sent() = board.lines()

    /** From the splash to the BLE screen, the board selected and connected, the app's queries done. */
    fun connect() {
        idle(5000)
        board.advertise()
        idle()
        click("MEG-SC01  ${board.address}")
        click("CONNECT")
        idle(5000)
    }
}

