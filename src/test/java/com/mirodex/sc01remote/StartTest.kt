package com.mirodex.sc01remote

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.Sc01DeviceStandIn

/** The start job, and the README's start command: MainActivity with the stand-in board advertising. */
@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun splashThenBleScreenWithScanAndStandInListed() {
        val board = Sc01DeviceStandIn(rule.activity)
        rule.onNodeWithText(BuildConfig.APP_CAPTION).assertExists()
        // At 4900 ms the splash still shows, and 100 ms later it is replaced, so the switch falls
        // in that last step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900))
        rule.onNodeWithText(BuildConfig.APP_CAPTION).assertExists()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        rule.waitForIdle()
        // The key reads STOP, so scanning starts by itself on reaching the BLE screen.
        rule.onNodeWithText("STOP").assertExists()
        assertTrue(ViewModelProvider(rule.activity)[Sc01ViewModel::class.java].scanner.scanning.value)
        board.advertise()
        rule.onNodeWithText("MEG-SC01  ${board.address}").assertExists()
    }
}
