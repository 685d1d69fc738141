/*
 * Covers demo mode, which shows fake values and does not touch USB, and the about page when
 * nothing is connected.
 */
package com.calberex.yunji

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DemoTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test
    fun demoModeRunsOnDemoDeviceAndLeavesForTheDeviceRequest() {
        app.launch()
        app.tap("进入演示")
        app.waitFor("演示")
        assertTrue(app.shows("演示模式：当前数值是假的，不会控制真实设备"))
        assertTrue(app.shows("YUNJI43198PRO") && app.shows("42") && app.shows("48.0 kHz"))
        app.tap("+")
        assertTrue(app.shows("43"))
        app.tap("低增益")
        app.node("低增益").assertIsSelected()
        app.page("关于")
        assertTrue(app.shows("旋润 · 演示模式") && app.shows("43") && app.shows("相位补偿陡降"))
        app.tap("读取原始报文")
        app.tap("只读扫描")
        // In demo mode both the raw read and the scan print the same no-USB line, so exactly two
        // nodes carry it.
        app.until { compose.onAllNodes(hasText("演示模式：没有 USB 报文")).fetchSemanticsNodes().size == 2 }
        app.page("控制")
        app.tap("连接真机")
        // Leaving demo through 连接真机 runs the real device search, which reports no device because
        // nothing is plugged in.
        app.waitFor("没有检测到 USB 设备", substring = true)
    }

    @Test
    fun theAboutPageShowsDashesWithoutADeviceAndItsInfoCards() {
        app.launch()
        app.page("关于")
        // Five dashes fill the device fields that stay empty without a device.
        assertTrue(app.shows("型号") && compose.onAllNodes(hasText("—")).fetchSemanticsNodes().size == 5)
        assertTrue(app.shows("云姬 Android 1.0.0") && app.shows("兼容机型"))
        assertTrue(app.shows("无后台服务 · 无网络权限 · 不收集任何数据"))
    }
}
