/*
 * Checks the first screen at launch and that each bottom tab opens its page, recognised by a text
 * that the page shows.
 */
package com.calberex.yunji

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startsOnTheConnectCardAndSwitchesPages() {
        val app = App(compose).launch()
        assertTrue(app.shows("未连接设备") && app.shows("进入演示"))
        app.page("预设")
        assertTrue(app.shows("当前设置"))
        app.page("关于")
        assertTrue(app.shows("USB 诊断"))
        app.page("控制")
        assertTrue(app.shows("连接设备"))
    }
}
