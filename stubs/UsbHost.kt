/*
 * Stand-in for the phone's USB host side under Robolectric (its UsbManager lists no device until
 * one is added): plugs and unplugs UsbDevices, each with the ACTION_USB_DEVICE_ATTACHED / DETACHED
 * broadcast a phone sends, ties a SimulatedDac to the device it plays, and holds how the
 * system's permission dialog (PermissionDialogShadow) is answered.
 */
package com.calberex.yunji.stubs

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object UsbHost {
    /** The user's answer in the permission dialog: true allows, false refuses. */
    @Volatile var allowOnRequest = true

    private val dacs = mutableMapOf<String, SimulatedDac>()
    private var address = 1

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val usbManager: UsbManager get() = context.getSystemService(UsbManager::class.java)

    /** A USB device with one configuration of two interfaces (audio control and streaming). */
    fun device(vendorId: Int = 0x2FC6, productId: Int = 0xF0FC, productName: String = "YUNJI43198PRO"): UsbDevice {
        val config = UsbConfiguration(1, null, 0x80, 50)
        config.setInterfaces(arrayOf(UsbInterface(0, 0, null, 1, 1, 0), UsbInterface(1, 0, null, 1, 2, 0)))
        return UsbDevice.Builder(
            "/dev/bus/usb/001/%03d".format(address++), vendorId, productId, 0, 0, 0,
            null, productName, "1.00", arrayOf(config), null, true, false, false, false, false,
        ).build(IUsbSerialReader.Default())
    }

    /** Plugs [device] in, played by [dac] if given, with permission held or not. */
    fun plug(device: UsbDevice, dac: SimulatedDac? = null, permission: Boolean = true, broadcast: Boolean = true) {
        synchronized(dacs) { if (dac != null) dacs[device.deviceName] = dac }
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission)
        if (broadcast) send(UsbManager.ACTION_USB_DEVICE_ATTACHED, device)
    }

    fun unplug(device: UsbDevice) {
        synchronized(dacs) { dacs.remove(device.deviceName) }
        shadowOf(usbManager).removeUsbDevice(device)
        send(UsbManager.ACTION_USB_DEVICE_DETACHED, device)
    }

    /** The DAC plugged in as [device], or null once it is unplugged. */
    fun dacOf(device: UsbDevice): SimulatedDac? = synchronized(dacs) { dacs[device.deviceName] }

    /** Forgets every device and DAC and allows the next permission request, as a fresh phone would. */
    fun reset() {
        synchronized(dacs) { dacs.clear() }
        usbManager.deviceList.values.forEach(shadowOf(usbManager)::removeUsbDevice)
        allowOnRequest = true
    }

    private fun send(action: String, device: UsbDevice) =
        context.sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device))
}
