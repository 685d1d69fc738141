/*
 * Checks that each control on the control page updates the screen at once and writes the matching
 * register to a SimulatedDac. Tests connect through App and act on the controls by text, content
 * description or semantics action. They then wait with settle or until for the DAC's register to
 * change. The writes helper counts received packets by their command byte.
 */
package com.calberex.yunji

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import com.calberex.yunji.stubs.SimulatedDac
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ControlsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = App(compose)
    private val dac = SimulatedDac()

    /**
     * Counts received packets whose third byte is [cmd]; masking with 0xFF compares the byte as
     * unsigned.
     */
    private fun writes(cmd: Int) = dac.received.count { it[2].toInt() and 0xFF == cmd }

    @Test
    fun volumeButtonsAndSliderShowAtOnceAndOnlyTheLastOfARunIsWritten() {
        app.connect(dac)
        app.tap("+")
        app.tap("+")
        assertTrue(app.shows("26"))
        // Two taps from the connected volume of 24 show 26 at once; settle then lets the debounce
        // run until the DAC holds the table entry for 26.
        app.settle { dac.volume == XuanRun.VOLUME_TABLE[26] }
        // Both taps result in a single volume write, because only the last value of a run is sent.
        assertEquals(1, writes(XuanRun.CMD_VOLUME))

        val fader = compose.onNodeWithContentDescription("音量")
        // A click at the slider's left end moves to 0, and exactly two nodes then read 0.
        fader.performTouchInput { click(centerLeft) }
        assertEquals(2, compose.onAllNodes(hasText("0")).fetchSemanticsNodes().size)
        // − at 0 stays at 0, so 0 is the floor that the DAC receives.
        app.tap("−")
        app.settle { dac.volume == XuanRun.VOLUME_TABLE[0] }

        // A full swipe right reaches the top, and + there still gives 60, so 60 is the ceiling.
        fader.performTouchInput { swipeRight(startX = left, endX = right) }
        app.tap("+")
        app.settle { dac.volume == XuanRun.VOLUME_TABLE[60] }
        // SetProgress sets the slider value directly, as an accessibility service would.
        fader.performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
        assertTrue(app.shows("30"))
        app.settle { dac.volume == XuanRun.VOLUME_TABLE[30] }
    }

    @Test
    fun balanceSliderShowsTheSideAndWritesLeftAndRight() {
        app.connect(dac)
        assertTrue(app.shows("居中"))
        // Progress 12 reads 偏左 6 and progress 21 reads 偏右 3, consistent with a centre at 18 and a
        // side shown as the distance from it.
        compose.onNodeWithContentDescription("声道平衡").performSemanticsAction(SemanticsActions.SetProgress) { it(12f) }
        assertTrue(app.shows("偏左 6"))
        app.settle { dac.balanceLeft == XuanRun.BALANCE_L[12] && dac.balanceRight == XuanRun.BALANCE_R[12] }
        compose.onNodeWithContentDescription("声道平衡").performSemanticsAction(SemanticsActions.SetProgress) { it(21f) }
        assertTrue(app.shows("偏右 3"))
    }

    @Test
    fun filterRowAndItsRadioSelectAndWrite() {
        app.connect(dac)
        app.tap("无过采样")
        app.until { dac.filter == 4 }
        // The radio button at index 1 selects filter 1.
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[1].performClick()
        app.until { dac.filter == 1 }
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[1].assertIsSelected()
    }

    @Test
    fun gainSegmentsSelectAndWrite() {
        app.connect(dac)
        app.tap("高增益")
        app.node("高增益").assertIsSelected()
        app.until { dac.gain == 1 }
        app.tap("低增益")
        app.until { dac.gain == 0 }
    }

    @Test
    fun ledAndAntiPopSwitchesWriteTheirOffValues() {
        app.connect(dac)
        app.tap("指示灯")
        app.node("指示灯", substring = true).assertIsOff()
        // Switching the indicator off writes output 2, and switching anti-pop off writes depop 1,
        // so the off values are not 0.
        app.until { dac.output == 2 }
        app.tap("防爆音")
        app.until { dac.depop == 1 }
    }

    @Test
    fun aFailedWriteShowsItsMessage() {
        app.connect(dac)
        // With the DAC no longer answering, the filter write fails and the message names its
        // command code, 0x01.
        dac.answering = false
        app.tap("无过采样")
        app.waitFor("写入失败（cmd 0x01）")
    }
}
