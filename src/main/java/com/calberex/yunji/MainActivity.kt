/*
 * Hosts the Compose UI and feeds USB events into MainViewModel. On create it registers a receiver
 * for permission, attach and detach broadcasts, then handles the launch intent: a device carried
 * by the intent goes to requestOrAttach, otherwise findAndAttach scans the bus. Polling in the
 * view model is resumed in onStart and paused in onStop. The receiver is kept in a field so
 * onDestroy can unregister it.
 */
package com.calberex.yunji

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.content.ContextCompat
import com.calberex.yunji.ui.YunjiTheme

/**
 * 单 Activity，所有 UI 都在 Compose 里。
 *
 * USB 事件：BroadcastReceiver 转发权限结果、接入与拔出事件。
 * 通过 UsbManager.hasPermission 判定：已持有权限调用 MainViewModel.attach 打开设备，
 * 否则发起 requestPermission。
 */
class MainActivity : ComponentActivity() {

    /**
     * Obtained through viewModels(), so it outlives configuration changes; MainScreen reads its ui
     * flow.
     */
    private val vm: MainViewModel by viewModels()
    /**
     * Assigned at the start of onCreate, before the receiver or any scan can use it.
     */
    private lateinit var usb: UsbManager
    private var receiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        usb = getSystemService(UsbManager::class.java)

        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
        )

        // Registered before handleUsbIntent, which may call requestPermission whose reply arrives
        // through this receiver.
        registerUsbReceiver()

        setContent {
            val ui by vm.ui.collectAsState()
            YunjiTheme {
                MainScreen(activity = this, ui = ui)
            }
        }

        // Handles both a launch by a USB attach intent and a plain launch, where findAndAttach
        // scans instead.
        handleUsbIntent(intent)

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the newest intent.
        setIntent(intent)
        handleUsbIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        vm.resumePolling()
    }

    override fun onStop() {
        vm.pausePolling()
        super.onStop()
    }

    override fun onDestroy() {
        // runCatching absorbs the exception unregisterReceiver throws if the receiver is not
        // registered.
        receiver?.let { r -> runCatching { unregisterReceiver(r) } }
        receiver = null
        super.onDestroy()
    }

    // ── USB 广播 ────────────────────────────────────────────────────────────

    private fun registerUsbReceiver() {
        val filter = IntentFilter().apply {
            addAction(ACTION_USB_PERMISSION)
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null) return
                // A detach broadcast whose device cannot be read still calls detach, because a
                // null match result is not equal to false.
                when (intent.action) {
                    ACTION_USB_PERMISSION -> {
                        // A denial and a reply without a device both end in onPermissionDenied.
                        val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                        val device = usbDevice(intent)
                        if (granted && device != null) vm.attach(usb, device)
                        else vm.onPermissionDenied()
                    }
                    // Only the DAC's own removal ends the session; other USB devices may come and go.
                    UsbManager.ACTION_USB_DEVICE_DETACHED ->
                        if (usbDevice(intent)?.let(XuanRun::matches) != false) vm.detach()
                    // Rescans the whole bus rather than using the attached device, so a non-DAC
                    // attach ends in onNoDevice with the scan list.
                    UsbManager.ACTION_USB_DEVICE_ATTACHED -> findAndAttach()
                }
            }
        }
        // Exported so system USB broadcasts can reach it; the permission reply is pinned to this
        // package by setPackage in requestPermission.
        ContextCompat.registerReceiver(
            this, receiver!!, filter, ContextCompat.RECEIVER_EXPORTED,
        )
    }

    private fun handleUsbIntent(intent: Intent?) {
        val device = usbDevice(intent)
        if (device != null) requestOrAttach(device) else findAndAttach()
    }

    /** 枚举已连 USB 设备；找到玄润 DAC 就 requestOrAttach，否则上报扫描结果。 */
    fun findAndAttach(showErrors: Boolean = false) {
        val devices = usb.deviceList.values.toList()
        // Each label is the product name, or USB 设备 when null or blank, plus VID:PID as four
        // uppercase hex digits, e.g. vendor 0x2FC6 and product 0xF0FC give 2FC6:F0FC.
        val scannedDevices = devices.map { d ->
            "${d.productName?.ifBlank { "USB 设备" } ?: "USB 设备"}  " +
                "%04X:%04X".format(d.vendorId, d.productId)
        }
        vm.refreshUsbInfo()
        // Only the first device accepted by XuanRun.matches is used.
        val d = devices.firstOrNull(XuanRun::matches)
        if (d == null) {
            // showErrors is false for every call made in this file.
            vm.onNoDevice(showErrors, scannedDevices)
            return
        }
        requestOrAttach(d)
    }

    /** 已有权限 → 直接打开；没有 → 发起授权。 */
    private fun requestOrAttach(device: UsbDevice) {
        if (usb.hasPermission(device)) {
            vm.attach(usb, device)
        } else {
            requestPermission(device)
        }
    }

    private fun requestPermission(device: UsbDevice) {
        // 系统需要往 PendingIntent 里填入设备与授权结果，因此在 Android 12+ 上必须可变
        val flags = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0) or
            // With request code 0 and FLAG_UPDATE_CURRENT, every request reuses one PendingIntent
            // and refreshes its extras.
            PendingIntent.FLAG_UPDATE_CURRENT
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(packageName)
        val pi = PendingIntent.getBroadcast(this, 0, intent, flags)
        usb.requestPermission(device, pi)
    }

    private fun usbDevice(intent: Intent?): UsbDevice? {
        if (intent == null) return null
        // API 33 and later use the typed getParcelableExtra; older versions fall back to the
        // deprecated untyped form.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        }
    }

    companion object {
        private const val ACTION_USB_PERMISSION = "com.calberex.yunji.USB_PERMISSION"
    }
}
