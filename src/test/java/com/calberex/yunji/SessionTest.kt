/*
 * Checks the connect-time status read: detecting either packet framing, falling back to local mode
 * when the read fails, rejecting out-of-range status, and keeping the chosen protocol across
 * restarts. The magic and checksummed helpers inspect the raw packets that the SimulatedDac
 * received.
 */
package com.calberex.yunji

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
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
class SessionTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = App(compose)


    /**
     * Byte 1 carries the framing, 0xA6 or 0xA7.
     */
    private fun magic(packet: ByteArray) = packet[1].toInt() and 0xFF

    /**
     * Byte 6 must equal the low 8 bits of the unsigned sum of bytes 0 to 5; for example, a sum of
     * 0x1F3 gives 0xF3.
     */
    private fun checksummed(packet: ByteArray) =
        packet[6].toInt() and 0xFF == packet.take(6).sumOf { it.toInt() and 0xFF } and 0xFF

    @Test
    fun autoDetectsEitherFramingAndShowsTheDacState() {
        // Both framings run in one test, so each pass closes the scenario and resets UsbHost
        // before the next one.
        for (framing in listOf(0xA6, 0xA7)) {
            val dac = SimulatedDac(framing).apply {
                volume = XuanRun.VOLUME_TABLE[33]; balanceLeft = 4; filter = 2; gain = 1; output = 2; depop = 1
            }
            app.connect(dac)
            assertTrue(app.shows("33") && app.shows("偏右 4"))
            app.node("高增益").assertIsSelected()
            app.node("指示灯", substring = true).assertIsOff()
            app.node("防爆音", substring = true).assertIsOff()
            app.page("关于")
            assertTrue(app.shows("YUNJI43198PRO") && app.shows("2FC6:F0FC") && app.shows("Rev. 3"))
            assertTrue(app.shows("低延迟缓降"))
            app.page("控制")
            app.tap("+")
            app.settle { dac.volume == XuanRun.VOLUME_TABLE[34] }
            val write = dac.received.last()
            assertEquals(framing, magic(write))
            // Only A7 packets are checked for the checksum.
            if (framing == 0xA7) assertTrue(checksummed(write))
            app.scenario.close()
            UsbHost.reset()
        }
    }

    @Test
    fun aFailedReadLeavesTheDacConnectedInLocalMode() {
        app.launch()
        app.page("关于")
        // Forcing A6 against an A7 DAC makes the status read fail.
        app.tap("A6")
        app.page("控制")
        val dac = SimulatedDac(0xA7).apply { volume = XuanRun.VOLUME_TABLE[50] }
        UsbHost.plug(UsbHost.device(), dac)
        app.waitFor("已连接")
        assertTrue(app.shows("已连接，但读取状态失败", substring = true))
        assertTrue(app.shows("已切换为本地模式", substring = true))
        // After the failed read the app shows volume 20 rather than the DAC's 50, and + then
        // writes 21.
        assertTrue(app.shows("20"))
        app.tap("知道了")
        assertFalse(app.shows("已连接，但读取状态失败", substring = true))
        app.tap("+")
        app.settle { dac.volume == XuanRun.VOLUME_TABLE[21] }
    }

    @Test
    fun aStatusOutOfRangeIsReportedAsNoValidState() {
        // filter 9 is out of range, and the message lists the four status bytes with 09 first.
        app.connect(SimulatedDac(0xA7).apply { filter = 9 })
        app.waitFor("已连接，但设备没有返回有效状态（状态字节超出范围：09 00 00 00）", substring = true)
    }

    @Test
    fun theProtocolChoiceIsKeptAndUsedOnTheNextConnect() {
        app.launch()
        app.page("关于")
        app.tap("A7")
        assertEquals("协议已改为 A7（校验和），请重新插拔设备", ShadowToast.getTextOfLatestToast())
        app.restart()
        app.page("关于")
        compose.onNode(hasText("A7") and isSelectable()).assertIsSelected()
        app.page("控制")
        val dac = SimulatedDac(0xA7)
        UsbHost.plug(UsbHost.device(), dac)
        app.waitFor("已连接")
        // After the restart, every packet, including the first read at connect, uses A7 framing
        // with a valid checksum.
        assertTrue(dac.received.all { magic(it) == 0xA7 && checksummed(it) })
    }
}
