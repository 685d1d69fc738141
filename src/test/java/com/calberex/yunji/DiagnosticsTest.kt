/*
 * Checks the about page's USB diagnostics: the raw packet listing, the read-only register scan,
 * copying both to the clipboard, and the device list with its permission and disconnect buttons.
 */
package com.calberex.yunji

import android.content.ClipboardManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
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
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = App(compose)

    /**
     * Reads the first clipboard item as text; the !! operators fail the test if nothing was
     * copied.
     */
    private fun clipboard() = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!
        .primaryClip!!.getItemAt(0).text.toString()

    private fun copy(index: Int) {
        compose.onAllNodes(hasText("复制"))[index].performClick()
        compose.waitForIdle()
    }

    @Test
    fun rawPacketsAndTheReadOnlyScanAreListedAndCopied() {
        // filter 2 appears later as the 02 byte in the reply to 0xA3.
        val dac = SimulatedDac().apply { filter = 2 }
        app.connect(dac)
        app.page("关于")
        app.tap("读取原始报文")
        app.waitFor("0xA6 cmd 0xA3 → C1 A6 A3 02 00 00 00")
        // An A7 query answered in A6 framing is listed with the mismatched reply instead of being
        // dropped.
        assertTrue(app.shows("0xA7 cmd 0xA0 → 响应不匹配（cmd 0xA0）：C1 A6 A0 03 00 00 00"))
        copy(0)
        // The copied raw listing has six lines, and the first is the A6 query for 0xA0.
        assertEquals(6, clipboard().lines().size)
        assertTrue(clipboard().startsWith("0xA6 cmd 0xA0 → C1 A6 A0 03 00 00 00"))

        // The registers are recorded before the scan and compared afterwards, which shows the scan
        // changes none of them.
        val registers = with(dac) { listOf(volume, balanceLeft, balanceRight, filter, gain, output, depop) }
        app.tap("只读扫描")
        app.waitFor("cmd 0xAF → 无响应")
        assertTrue(app.shows("cmd 0xA2 → C1 A6 A2 00 48 00 00"))
        copy(1)
        // The copied scan has one line for each command from 0xA0 to 0xAF, in order.
        assertEquals((0xA0..0xAF).map { "cmd 0x%02X".format(it) }, clipboard().lines().map { it.substringBefore(" →") })
        assertEquals(registers, with(dac) { listOf(volume, balanceLeft, balanceRight, filter, gain, output, depop) })
    }

    @Test
    fun theUsbCardListsDevicesAndItsButtonsWork() {
        app.launch()
        app.page("关于")
        assertTrue(app.shows("未检测到 USB 设备") && app.shows("无设备"))
        val other = UsbHost.device(0x1234, 0x5678, "Other DAC")
        UsbHost.plug(other, broadcast = false)
        // Both devices are plugged in without a broadcast, so only 重新检测 makes the list show them.
        UsbHost.plug(UsbHost.device(), SimulatedDac(), broadcast = false)
        app.tap("重新检测")
        assertTrue(app.shows("Other DAC  ·  1234:5678  ·  2 个接口"))
        assertTrue(app.shows("YUNJI43198PRO  ·  2FC6:F0FC  ·  2 个接口") && app.shows("正常"))
        app.tap("申请设备权限")
        app.waitFor("旋润 · 已连接")
        app.tap("断开")
        app.waitFor("未连接")
        assertFalse(app.shows("旋润 · 已连接"))
    }
}
