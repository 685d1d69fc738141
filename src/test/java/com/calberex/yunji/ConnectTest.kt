/*
 * Checks how the app finds the DAC, asks for permission and loses it, using the App driver and the
 * UsbHost and SimulatedDac stubs. Each test sets up the stubbed USB state before or after launch
 * and taps as a user would. It then reads the screen and Robolectric's recorded toasts.
 */
package com.calberex.yunji

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.calberex.yunji.stubs.SimulatedDac
import com.calberex.yunji.stubs.UsbHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test
    fun connectWithNoUsbDeviceReportsItAndTheBannerCloses() {
        app.launch()
        // Launching alone must not report a missing device; the message appears only after the
        // user asks.
        assertFalse(app.shows("没有检测到 USB 设备", substring = true))
        app.tap("连接设备")
        app.waitFor("没有检测到 USB 设备", substring = true)
        compose.onNodeWithContentDescription("关闭").performClick()
        compose.waitForIdle()
        assertFalse(app.shows("没有检测到 USB 设备", substring = true))
    }

    @Test
    fun aDeviceOfAnotherVendorIsListed() {
        // A device whose vendor is not 2FC6 is not connected, but the message names it together
        // with its VID:PID.
        UsbHost.plug(UsbHost.device(0x1234, 0x5678, "Other DAC"), permission = true, broadcast = false)
        app.launch()
        app.tap("连接设备")
        app.waitFor("没有匹配到云姬（VID 2FC6）", substring = true)
        assertTrue(app.shows("Other DAC  1234:5678", substring = true))
    }

    @Test
    fun permissionIsRequestedAtStartAndGranted() {
        // permission = false makes the app request permission at launch; App resets UsbHost, so
        // the request is granted unless allowOnRequest is cleared, as the next test does.
        UsbHost.plug(UsbHost.device(), SimulatedDac(), permission = false, broadcast = false)
        app.launch().waitFor("已连接")
        assertTrue(app.shows("YUNJI43198PRO"))
        assertTrue(app.shows("旋润 · 固件 Rev. 3 · 2FC6:F0FC"))
        assertTrue(app.shows("48.0 kHz"))
    }

    @Test
    fun aRefusedPermissionIsReported() {
        UsbHost.allowOnRequest = false
        UsbHost.plug(UsbHost.device(), SimulatedDac(), permission = false, broadcast = false)
        app.launch().waitFor("USB 授权被拒绝。", substring = true)
        assertTrue(app.shows("USB 授权被拒绝，点「连接设备」重试。"))
        app.page("关于")
        assertTrue(app.shows("被拒绝"))
    }

    @Test
    fun plugInConnectsAndUnplugOfTheDacAloneEndsTheSession() {
        app.launch()
        val device = UsbHost.device()
        UsbHost.plug(device, SimulatedDac())
        app.waitFor("已连接")
        val other = UsbHost.device(0x1234, 0x5678, "Other DAC")
        // A second, unrelated device is plugged without a broadcast and then removed; the session
        // must survive its unplug.
        UsbHost.plug(other, broadcast = false)
        UsbHost.unplug(other)
        compose.waitForIdle()
        assertTrue(app.shows("已连接"))
        UsbHost.unplug(device)
        app.waitFor("连接设备")
        // Unplugging the DAC itself ends the session with one toast. The count of 1 after the page
        // switch shows the toast was cleared and not shown again.
        assertEquals("设备已断开", ShadowToast.getTextOfLatestToast())
        assertFalse(app.shows("已连接"))
        app.page("预设")
        assertEquals(1, ShadowToast.shownToastCount())
    }
}
