/*
 * Stand-in for the YUNJI43198PRO USB DAC (vendor 0x2FC6, product 0xF0FC), a device we lack. It
 * holds the DAC's registers and answers the vendor control transfers that XuanRunDevice sends
 * through UsbControlTransport; DacConnectionShadow hands it each transfer of a connection opened
 * on its UsbDevice.
 */
package com.calberex.yunji.stubs

import java.util.Collections

/**
 * OUT (request type 0x43, request 0xA0, wIndex 0x09A0): a 7-byte packet
 * [C1][magic][cmd][a0][a1][0][checksum], where magic 0xA6 has no checksum and 0xA7 carries the low
 * byte of the sum of the first six bytes. A write command changes its register; a read command
 * (0xA0-0xA3) selects the reply of the next IN (request type 0xC3, request 0xA1): [C1][magic][cmd]
 * and four data bytes. The DAC replies in its own framing [magic] only, so a reader that expects
 * the other framing gets no valid reply. A packet it can't parse is acknowledged and ignored.
 */
class SimulatedDac(val magic: Int = 0xA6) {
    @Volatile var firmware = 3
    /** 0x02 = 48.0 kHz. */
    @Volatile var rateCode = 0x02
    /** Attenuation byte: 0x00 loudest, 0xFF muted. */
    @Volatile var volume = 0x48
    @Volatile var balanceLeft = 0
    @Volatile var balanceRight = 0
    @Volatile var filter = 0
    @Volatile var gain = 0
    /** Indicator LED: 0 on, 2 off. */
    @Volatile var output = 0
    /** Anti-pop: 0 on, 1 off. */
    @Volatile var depop = 0

    /** While false the DAC does not answer: every transfer fails. */
    @Volatile var answering = true

    /** Every OUT packet the host sent, in order. */
    val received: MutableList<ByteArray> = Collections.synchronizedList(mutableListOf())

    private var pendingRead: Int? = null

    @Synchronized
    fun controlTransfer(
        requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, offset: Int, length: Int,
    ): Int {
        if (!answering || value != 0 || index != 0x09A0 || buffer == null || length != 7) return -1
        return when {
            requestType == 0x43 && request == 0xA0 -> receive(buffer.copyOfRange(offset, offset + length))
            requestType == 0xC3 && request == 0xA1 -> reply(buffer, offset)
            else -> -1
        }
    }

    private fun receive(packet: ByteArray): Int {
        received += packet
        pendingRead = null
        val b = packet.map { it.toInt() and 0xFF }
        val framed = b[0] == 0xC1 && when (b[1]) {
            0xA6 -> true
            0xA7 -> b[6] == b.take(6).sum() and 0xFF
            else -> false
        }
        if (!framed) return packet.size
        val a0 = b[3]
        when (b[2]) {
            0x01 -> filter = a0
            0x02 -> gain = a0
            0x04 -> volume = a0
            0x05 -> { balanceLeft = a0; balanceRight = b[4] }
            0x06 -> output = a0
            0x07 -> depop = a0
            in 0xA0..0xA3 -> pendingRead = b[2]
        }
        return packet.size
    }

    private fun reply(buffer: ByteArray, offset: Int): Int {
        val cmd = pendingRead ?: return -1
        val data = when (cmd) {
            0xA0 -> listOf(firmware, 0, 0, 0)
            0xA1 -> listOf(rateCode, 0, 0, 0)
            0xA2 -> listOf(0, volume, balanceLeft, balanceRight)
            else -> listOf(filter, gain, output, depop)
        }
        (listOf(0xC1, magic, cmd) + data).forEachIndexed { i, v -> buffer[offset + i] = v.toByte() }
        return 7
    }
}
