package com.calberex.yunji

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.calberex.yunji.stubs.SimulatedDac
import com.calberex.yunji.stubs.UsbHost
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The test side of a user: starts MainActivity as the launcher does, then reads and taps its screen. */
class App(private val compose: ComposeTestRule) {
    lateinit var scenario: ActivityScenario<MainActivity>

    init {
        UsbHost.reset()
        // AndroidX keeps its first Application in a static factory; each Robolectric test has a new one.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
    }

    fun launch() = apply {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
    }

    /** Plugs [dac] in with permission held, starts the app and waits for the session. */
    fun connect(dac: SimulatedDac = SimulatedDac()) = apply {
        UsbHost.plug(UsbHost.device(), dac, permission = true, broadcast = false)
        launch()
        waitFor("已连接")
    }

    fun restart() = apply { scenario.close(); launch() }

    fun page(name: String) {
        compose.onNode(hasText(name) and isSelectable()).performClick()
        compose.waitForIdle()
    }

    /** Taps the control that shows [text]. */
    fun tap(text: String) {
        compose.onNode(hasText(text) and hasClickAction()).performClick()
        compose.waitForIdle()
    }

    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        compose.onNodeWithText(text, substring)

    fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, substring: Boolean = false) = until { shows(text, substring) }

    fun until(condition: () -> Boolean) = compose.waitUntil(5_000, condition)

    /** Moves the app's clock on (its debounce and polling delays run on the main looper's clock). */
    fun advance(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.waitForIdle()
    }

    /**
     * Waits for [condition] while the app's clock moves on by at most [withinMs], e.g. for a debounced
     * write to reach the DAC or for the next poll.
     */
    fun settle(withinMs: Long = 200, condition: () -> Boolean) {
        var clock = 0L
        until {
            if (clock < withinMs) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)).also { clock += 20 }
            condition()
        }
    }
}
