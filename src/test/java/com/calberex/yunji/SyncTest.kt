/*
 * Runs the app against a SimulatedDac to check auto sync. With the switch off, only the sample
 * rate is re-read. With it on, a knob turn on the DAC shows up, the switch stays on after a
 * restart, polling pauses while the activity is stopped, and a silent DAC shows the link-lost
 * banner until a retry reads it again.
 */
package com.calberex.yunji

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.calberex.yunji.stubs.SimulatedDac
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = App(compose)
    private val dac = SimulatedDac()
    /**
     * A getter, so each use finds the toggle beside the auto-sync label on the current screen.
     */
    private val syncSwitch get() = compose.onNode(isToggleable() and hasAnySibling(hasText("自动同步")))

    private fun turnKnob(volume: Int) {
        // Writes the register byte the app maps to level volume straight into the DAC, as its own
        // knob would, so the app sees it only by reading it back.
        dac.volume = XuanRun.VOLUME_TABLE[volume]
    }

    @Test
    fun withoutAutoSyncOnlyTheRateIsReReadAndWithItAKnobTurnShows() {
        app.connect(dac)
        turnKnob(40)
        dac.rateCode = 0x04
        app.settle(3_100) { app.shows("96.0 kHz") }
        // With auto sync off, the knob turn to 40 must stay unseen.
        assertFalse(app.shows("40"))

        app.page("关于")
        syncSwitch.performClick()
        app.page("控制")
        app.waitFor("40")
        turnKnob(45)
        app.settle(2_100) { app.shows("45") }

        app.restart()
        app.page("关于")
        syncSwitch.assertIsOn()
    }

    @Test
    fun pollingStopsWhileTheActivityIsStoppedAndResumesOnStart() {
        app.connect(dac)
        turnKnob(30)
        app.page("关于")
        syncSwitch.performClick()
        app.page("控制")
        app.waitFor("30")
        app.scenario.moveToState(Lifecycle.State.CREATED)
        // Counts the OUT packets sent so far; an unchanged count after 6 s shows polling stopped
        // with the activity.
        val sent = dac.received.size
        app.advance(6_000)
        assertEquals(sent, dac.received.size)
        turnKnob(50)
        app.scenario.moveToState(Lifecycle.State.RESUMED)
        app.settle(2_100) { app.shows("50") }
    }

    @Test
    fun aFailedReadBackShowsLinkLostAndRetryReReads() {
        app.connect(dac)
        app.page("关于")
        syncSwitch.performClick()
        app.page("控制")
        dac.answering = false
        app.settle(2_100) { app.shows("与设备失去联系，正在自动重试") }
        app.tap("重试")
        // A retry while the DAC still doesn't answer fails again, so the banner stays.
        assertTrue(app.shows("与设备失去联系，正在自动重试"))
        dac.answering = true
        turnKnob(10)
        app.tap("重试")
        app.until { !app.shows("与设备失去联系，正在自动重试") }
        assertTrue(app.shows("10"))
    }
}
