/*
 * Stand-in for the system's USB permission dialog, which Robolectric's UsbManager never shows:
 * requestPermission answers at once as UsbHost.allowOnRequest says, granting the permission when
 * allowed, and sends the app's PendingIntent with EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED.
 * Registered in src/test/resources/robolectric.properties.
 */
package com.calberex.yunji.stubs

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

@Implements(UsbManager::class)
class PermissionDialogShadow : ShadowUsbManager() {
    @Implementation
    protected fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        val allowed = UsbHost.allowOnRequest
        if (allowed) grantPermission(device)
        val answer = Intent()
            .putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allowed)
        pi.send(RuntimeEnvironment.getApplication(), 0, answer)
    }
}
