/*
 * Implements UsbTransport over an open UsbDeviceConnection, sending and reading vendor control
 * transfers with XuanRun's request types, request codes and index, and always a value of 0.
 */
package com.calberex.yunji

import android.hardware.usb.UsbDeviceConnection

/** UsbDeviceConnection-backed implementation. */
class UsbControlTransport(private val connection: UsbDeviceConnection) : UsbTransport {

    override fun controlOut(packet: ByteArray, timeoutMs: Int): Int =
        connection.controlTransfer(
            XuanRun.REQ_TYPE_OUT, XuanRun.REQ_WRITE, 0, XuanRun.USB_INDEX, packet, packet.size, timeoutMs
        )

    override fun controlIn(size: Int, timeoutMs: Int): ByteArray {
        val buffer = ByteArray(size)
        val length =
            connection.controlTransfer(
                XuanRun.REQ_TYPE_IN,
                XuanRun.REQ_READ,
                0,
                XuanRun.USB_INDEX,
                buffer,
                size,
                timeoutMs
            )
        // A short read or a negative error code gives an empty array, so callers get either
        // exactly size bytes or nothing.
        return if (length == size) buffer else ByteArray(0)
    }

    override fun close() {
        runCatching { connection.close() }
    }
}
