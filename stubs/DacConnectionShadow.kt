/*
 * Stand-in for the wire between the phone and a USB device under Robolectric, whose own
 * UsbDeviceConnection answers every transfer without data: each control transfer goes to the
 * SimulatedDac plugged in as the connection's device, and fails (-1) when there is none.
 * Registered in src/test/resources/robolectric.properties.
 */
package com.calberex.yunji.stubs

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.util.ReflectionHelpers

@Implements(UsbDeviceConnection::class)
class DacConnectionShadow : ShadowUsbDeviceConnection() {
    @RealObject
    private lateinit var connection: UsbDeviceConnection

    @Implementation
    override fun controlTransfer(
        requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int,
    ): Int = transfer(requestType, request, value, index, buffer, 0, length)

    @Implementation
    override fun controlTransfer(
        requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, offset: Int, length: Int,
        timeout: Int,
    ): Int = transfer(requestType, request, value, index, buffer, offset, length)

    private fun transfer(
        requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, offset: Int, length: Int,
    ): Int {
        val device = ReflectionHelpers.getField<UsbDevice>(connection, "mDevice")
        val dac = UsbHost.dacOf(device) ?: return -1
        return dac.controlTransfer(requestType, request, value, index, buffer, offset, length)
    }
}
