/*
 * Checks saving, listing, applying and deleting presets through the presets page, plus
 * PresetStore's handling of a corrupt store. Presets are built from the connected SimulatedDac's
 * state, and applying one is checked against the DAC's registers. A restart checks that saved
 * presets persist.
 */
package com.calberex.yunji

import android.content.Context
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.calberex.yunji.stubs.SimulatedDac
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en") // a screen size (robolectric.properties) freezes dialogs with a text field
class PresetsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = App(compose)
    private val dac = SimulatedDac()

    /**
     * Opens the save dialog, types [name] only when one is given, then confirms; with an empty
     * name the app names the preset 预设 N.
     */
    private fun save(name: String) {
        app.tap("保存当前为预设")
        if (name.isNotEmpty()) compose.onNode(hasSetTextAction()).performTextInput(name)
        app.tap("保存")
    }

    @Test
    fun namedAndBlankPresetsAreSavedListedAndKeptAcrossRestarts() {
        app.connect(dac.apply { gain = 1; output = 2 })
        app.page("预设")
        save("夜间")
        assertEquals("已保存「夜间」", ShadowToast.getTextOfLatestToast())
        save("")
        assertTrue(app.shows("夜间") && app.shows("预设 2"))
        // Both presets carry the same summary from the DAC: volume 24, filter 1, gain 1 shown as
        // 高增益 and output 2 shown as 灯关.
        assertEquals(2, compose.onAllNodes(hasText("音量 24 · 滤波 1 · 高增益 · 灯关")).fetchSemanticsNodes().size)
        // The saved-time text contains 月.
        assertTrue(app.shows("月", substring = true))
        app.restart()
        app.page("预设")
        assertTrue(app.shows("夜间") && app.shows("预设 2"))
    }

    @Test
    fun applyingAPresetWritesAllSettingsToTheDac() {
        app.connect(dac.apply { volume = XuanRun.VOLUME_TABLE[40]; balanceLeft = 2; filter = 3; gain = 1; output = 2; depop = 1 })
        app.page("预设")
        save("A")
        // Every register is changed, so applying the preset has to write each one back.
        with(dac) { volume = 0xFF; balanceLeft = 0; filter = 0; gain = 0; output = 0; depop = 0 }
        app.tap("A")
        app.until { ShadowToast.getTextOfLatestToast() == "已应用「A」" }
        // balanceRight stays 0 next to balanceLeft 2; the control page later shows this as 偏右 2.
        assertEquals(listOf(XuanRun.VOLUME_TABLE[40], 2, 0, 3, 1, 2, 1),
            with(dac) { listOf(volume, balanceLeft, balanceRight, filter, gain, output, depop) })
        app.page("控制")
        assertTrue(app.shows("40"))
        // performScrollToNode fails if no node reads 偏右 2.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("偏右 2"))
    }

    @Test
    fun deleteRemovesThatPresetOnly() {
        app.connect(dac)
        app.page("预设")
        save("一")
        save("二")
        // Deleting the first entry removes 一 and leaves 二.
        compose.onAllNodesWithContentDescription("删除预设")[0].performClick()
        compose.waitForIdle()
        assertFalse(app.shows("一"))
        assertTrue(app.shows("二"))
    }

    @Test
    fun aMalformedStoreLoadsAsNoPresets() {
        val context = RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so the store sees the malformed JSON at once; an entry
        // without all fields plus a bare number make the whole list load as empty.
        context.getSharedPreferences("yunji_presets", Context.MODE_PRIVATE).edit()
            .putString("items", "[{\"name\":\"x\"}, 3]").commit()
        assertEquals(emptyList<Preset>(), PresetStore.load(context))
    }
}
