package com.calberex.yunji

import android.app.Application
import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds all UI state and owns the single active [DacDevice] session.
 *
 * A "session" starts with [attach] (real device) or [attachDemo] (offline demo) and ends with
 * [detach]. Both paths store a [DacDevice] in [device], meaning every downstream action — volume,
 * filters, screen actions — calls the same interface without caring which path was taken.
 *
 * Live sync (optional): when [_ui] `.autoSync = true` a [pollJob] coroutine periodically reads
 * hardware state back to keep the UI in sync with physical knob changes.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    data class UiState(
        val connected: Boolean = false,
        val connecting: Boolean = false,
        val demo: Boolean = false,
        val deviceName: String = "",
        val vidPid: String = "",
        val state: DeviceState? = null,
        val error: String? = null,
        val toast: String? = null,
        val linkLost: Boolean = false,
        val permissionDenied: Boolean = false,
        val presets: List<Preset> = emptyList(),
        /** Diagnostic: USB devices currently attached, shown on the not-found screen. */
        val usbDevices: List<String> = emptyList(),
        /**
         * Non-fatal: connected but the start-up state read failed. UI falls back to local
         * defaults; writes still work. Null when state was read OK.
         */
        val readWarning: String? = null,
        /** Periodic read-back sync of the device state (keeps the UI matching physical knobs). */
        val autoSync: Boolean = false,
        /** USB framing for the current/last session: "auto" | "a7" | "a6" (see ProtocolVariant). */
        val protocol: String = "auto",
        /** Raw-probe diagnostics report (from the Diagnostics screen). Empty until run. */
        val diagnostics: List<String> = emptyList(),
        /** True while scanning read commands for one that returns real values. */
        val scanning: Boolean = false,
        /** Result lines from scanning the query commands for a real read value. */
        val scanResults: List<String> = emptyList(),
        /** Detected source format, e.g. "48.0 kHz". Null when unread/unsupported. */
        val inputFormat: String? = null,
    )

    private val prefs = application.getSharedPreferences("yunji_settings", Context.MODE_PRIVATE)
    /**
     * The initial state comes from the stored presets and preferences when the ViewModel is
     * created.
     */
    private val _ui = MutableStateFlow(
        UiState(
            presets = PresetStore.load(application),
            autoSync = prefs.getBoolean("autoSync", false),
            protocol = prefs.getString("protocol", "auto") ?: "auto",
        )
    )
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    /**
     * Null means there is no session; every action returns early in that case.
     */
    private var device: DacDevice? = null

    // Debounce / cancellation jobs
    private var volumeJob: Job? = null
    private var balanceJob: Job? = null

    // Live sync poller (null = off)
    private var pollJob: Job? = null

    // ----- Connection -----
    //
    // [attach] opens the USB device, reads its state (falling back to local defaults when the
    // read fails), replaces any old session with the new one and starts the poller.
    fun attach(manager: UsbManager, usbDevice: UsbDevice) {
        viewModelScope.launch(Dispatchers.IO) {
            _ui.update { it.copy(connecting = true, error = null, permissionDenied = false) }
            val connection: UsbDeviceConnection = try {
                // openDevice returns null when it can't open the device; throwing turns that into
                // the same error path as an exception.
                manager.openDevice(usbDevice)
                    ?: throw UsbTransportException("无法打开设备：可能被官方 App 或其他程序占用。请先在最近任务里划掉官方 App，再插拔一次。")
            } catch (e: Exception) {
                // Only the connecting flag and error change here, so a previous session stays as
                // it was.
                _ui.update { it.copy(connecting = false, error = humanize(e)) }
                return@launch
            }
            // The framing is read from the persisted setting at connect time, so setProtocol only
            // affects the next attach.
            val protocol = protocolVariant()
            val dev = XuanRunDevice(
                UsbControlTransport(connection),
                displayName = usbDevice.productName?.takeIf { it.isNotBlank() } ?: "云姬 DAC",
                vid = usbDevice.vendorId,
                pid = usbDevice.productId,
                variant = protocol,
            )
            val state: DeviceState = try {
                dev.readState()
            } catch (e: Exception) {
                // Show a precise reason instead of the generic USB hint. The device is NOT
                // disconnected — writes still work — so we state that explicitly.
                val why = if (e is ReadUnsupportedException) {
                    "已连接，但设备没有返回有效状态（${e.message}）"
                } else {
                    "已连接，但读取状态失败：${humanize(e)}"
                }
                // This warning is set before the connected state below; that update does not touch
                // readWarning.
                _ui.update {
                    it.copy(
                        readWarning = "$why。\n" +
                            "已切换为本地模式：界面数值以你手动设置的为准，写入仍然有效。"
                    )
                }
                // Local defaults stand in for the unread state so the rest of the UI always has a
                // non-null state.
                DeviceState()
            }
            // Read the source format now so the UI shows it the moment we're connected,
            // without waiting for the first poll tick.
            val rate = dev.readSampleRate()
            // The old session is closed only after the new device has opened and been read, so a
            // failed open (the early return above) leaves any existing session untouched.
            closeDevice()
            device = dev
            _ui.update {
                it.copy(
                    connected = true,
                    connecting = false,
                    demo = false,
                    deviceName = dev.displayName,
                    vidPid = dev.vidPid,
                    state = state,
                    error = null,
                    linkLost = false,
                    inputFormat = rate,
                )
            }
            startPolling()
        }
    }

    fun attachDemo() {
        // No poller is started for the demo; startPolling would skip a demo device anyway.
        viewModelScope.launch {
            closeDevice()
            val dev = DemoDevice()
            device = dev
            _ui.update {
                it.copy(
                    connected = true,
                    connecting = false,
                    demo = true,
                    deviceName = dev.displayName,
                    vidPid = dev.vidPid,
                    state = dev.readState(),
                    error = null,
                    linkLost = false,
                    readWarning = null,
                    inputFormat = "48.0 kHz",
                )
            }
        }
    }

    fun detach() {
        // The poller is stopped before the device is closed and cleared.
        pollJob?.cancel(); pollJob = null
        closeDevice()
        _ui.update {
            it.copy(
                connected = false, demo = false, deviceName = "", vidPid = "",
                state = null, linkLost = false, readWarning = null, inputFormat = null,
                toast = "设备已断开",
            )
        }
    }

    fun onPermissionDenied() {
        _ui.update { it.copy(connecting = false, error = "USB 授权被拒绝。点「连接设备」重新授权。", permissionDenied = true) }
    }

    /**
     * No supported DAC found. [showError] surfaces the not-found message; otherwise the current
     * error is kept. [found] (if any) lists the USB devices actually attached, so the user can see
     * why a plugged device wasn't matched.
     */
    fun onNoDevice(showError: Boolean = false, found: List<String> = emptyList()) {
        // The list is replaced only when something was found, so an empty scan keeps the earlier
        // list.
        if (found.isNotEmpty()) _ui.update { it.copy(usbDevices = found) }
        _ui.update {
            it.copy(
                connecting = false,
                error = when {
                    // Without showError the current error message is kept as it is.
                    !showError -> it.error
                    found.isEmpty() -> "没有检测到 USB 设备。\n1. 确认 DAC 已插到手机（不是充电线）；\n2. 部分手机需要在设置里打开 OTG；\n3. 如果插了扩展坞，先直插手机试试。"
                    else -> "检测到 USB 设备，但没有匹配到云姬（VID 2FC6）：\n" +
                        found.joinToString("\n") + "\n把这段信息发给我，我按实际 VID/PID 适配。"
                },
            )
        }
    }

    private fun closeDevice() {
        device?.close()
        device = null
    }

    // ----- Live sync (periodic read-back) -----

    /** Toggle periodic read-back so the UI tracks physical knob changes. Persisted across runs. */
    fun setAutoSync(enabled: Boolean) {
        // apply() stores the value asynchronously; the UI state changes right away.
        prefs.edit().putBoolean("autoSync", enabled).apply()
        _ui.update { it.copy(autoSync = enabled) }
        if (enabled) {
            // With no device or a demo device startPolling does nothing. With no device, refresh
            // lists the attached USB devices instead.
            startPolling(); refresh()
        } else {
            pollJob?.cancel(); pollJob = null
        }
    }

    /**
     * Switch USB framing (A7 checksum / A6 cloud-app / auto). Persisted; used by the next
     * connection, so the user is asked to replug the device.
     */
    fun setProtocol(value: String) {
        prefs.edit().putString("protocol", value).apply()
        // Only the setting changes here; the current session keeps its framing until the device is
        // replugged.
        _ui.update { it.copy(protocol = value) }
        _ui.update {
            it.copy(toast = "协议已改为 ${protocolLabel(value)}，请重新插拔设备")
        }
    }

    /** Map the persisted [UiState.protocol] string to a [ProtocolVariant] for fresh connects. */
    private fun protocolVariant(): ProtocolVariant = when (_ui.value.protocol) {
        "a6" -> ProtocolVariant.A6
        "a7" -> ProtocolVariant.A7
        else -> ProtocolVariant.AUTO
    }

    private fun protocolLabel(value: String): String = when (value) {
        "a6" -> "A6（云姬官方）"
        "a7" -> "A7（校验和）"
        else -> "自动"
    }

    /**
     * Start the periodic read-back poller.
     *
     * Cadence is controlled by [UiState.autoSync]:
     * - autoSync ON  → poll every 2 s (also reads the device state back)
     * - autoSync OFF → poll every 3 s (only fetches the sample-rate display)
     *
     * Sample-rate polling runs every tick regardless of autoSync, so the source-rate label stays
     * current even when full state read-back is disabled.
     */
    private fun startPolling() {
        // Cancelling first keeps at most one poller running.
        pollJob?.cancel()
        val dev = device ?: return
        if (dev.isDemo) return
        pollJob = viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                // The wait comes before the first read, so the first tick lands 2 or 3 s after
                // start. The cadence is re-checked on every pass, so toggling autoSync changes the
                // next wait without restarting the job.
                delay(if (_ui.value.autoSync) 2_000L else 3_000L)
                // The device is re-read on every tick; once detach or closeDevice has cleared it,
                // the poller ends by itself.
                val d = device ?: return@launch
                // Source-rate read-back runs every tick. When no rate is read, keep the current
                // label rather than clearing it.
                val rate = runCatching { d.readSampleRate() }.getOrNull()
                if (rate != null && rate != _ui.value.inputFormat) _ui.update { it.copy(inputFormat = rate) }
                if (_ui.value.autoSync) {
                    try {
                        val s = d.readState()
                        _ui.update { it.copy(state = s, readWarning = null, linkLost = false) }
                    } catch (e: Exception) {
                        // No fresh read → treat as link loss so the UI warns the user.
                        _ui.update { it.copy(linkLost = true) }
                    }
                }
            }
        }
    }

    /** Stop the poller while the app is in the background; [resumePolling] restarts it. */
    fun pausePolling() {
        pollJob?.cancel(); pollJob = null
    }

    fun resumePolling() {
        // A session must exist; demo sessions are still skipped inside startPolling.
        if (device != null && _ui.value.connected) startPolling()
    }

    // ----- Refresh hardware state -----

    /**
     * Re-read current hardware state from the device, or list attached USB devices when none
     * is connected.
     *
     * If read-back fails, sets [UiState.linkLost] and [UiState.readWarning] so the UI can warn
     * the user, but the device remains connected — write commands still work. The error is
     * non-fatal: UI keeps using its local values.
     */
    fun refresh() {
        val d = device ?: return refreshUsbInfo()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val s = d.readState()
                // The rate read sits inside the try, so a rate failure also marks the link as
                // lost. A null rate keeps the current label.
                val rate = d.readSampleRate()
                _ui.update {
                    it.copy(state = s, error = null, linkLost = false, readWarning = null,
                            inputFormat = rate ?: it.inputFormat)
                }
            } catch (e: Exception) {
                _ui.update {
                    it.copy(
                        linkLost = true,
                        readWarning = "读取失败：${humanize(e)}。界面继续使用本地值，写入仍然有效。",
                    )
                }
            }
        }
    }

    fun clearReadWarning() = _ui.update { it.copy(readWarning = null) }

    /**
     * Actively scan known read-style commands, looking for one that returns real hardware values.
     */
    fun scanReadCommands() {
        val d = device
        if (d == null) {
            _ui.update { it.copy(scanResults = listOf("设备未连接")) }; return
        }
        // The scanning flag blocks a second scan until this one has stored its results.
        if (_ui.value.scanning) return
        _ui.update { it.copy(scanning = true, scanResults = emptyList()) }
        viewModelScope.launch(Dispatchers.IO) {
            val results = try {
                d.scanReadCommands()
            } catch (e: Exception) {
                listOf("扫描失败：${humanize(e)}")
            }
            _ui.update { it.copy(scanning = false, scanResults = results) }
        }
    }

    /** Run the raw-protocol probe. Report shown in the Diagnostics section. */
    fun runDiagnostics() {
        val d = device
        if (d == null) {
            _ui.update { it.copy(diagnostics = listOf("设备未连接")) }; return
        }
        viewModelScope.launch(Dispatchers.IO) {
            val report = try {
                d.rawDiagnostics()
            } catch (e: Exception) {
                listOf(humanize(e))
            }
            _ui.update { it.copy(diagnostics = report) }
        }
    }

    /**
     * List attached USB devices (name, VID:PID, interface count) for the not-found screen.
     */
    fun refreshUsbInfo() {
        // The IDs are four-digit uppercase hex, e.g. vendorId 10 → "000A".
        val list = getApplication<Application>()
            .getSystemService(UsbManager::class.java).deviceList.values.map { dev ->
                val name = dev.productName?.takeIf { it.isNotBlank() } ?: "未知设备"
                "$name  ·  ${"%04X".format(dev.vendorId)}:${"%04X".format(dev.productId)}  ·  ${dev.interfaceCount} 个接口"
            }
        _ui.update { it.copy(usbDevices = list) }
    }

    // ----- Volume (debounced) -----

    /**
     * Write volume (0–60) to hardware with a 60 ms debounce.
     *
     * The debounce absorbs rapid slider drags: only the last value in a 60 ms window reaches
     * USB. The UI updates immediately (optimistic) so the slider never lags behind touch input.
     */
    fun setVolume(value: Int) {
        val d = device ?: return
        // Out-of-range input is clamped, e.g. 75 → 60 and -3 → 0.
        val v = value.coerceIn(0, 60)
        // Optimistic UI update
        _ui.update { it.copy(state = it.state?.copy(volume = v)) }
        volumeJob?.cancel()
        // Only the delay is a cancellation point, so cancelling here drops a pending value. A
        // write already inside d.setVolume runs to completion.
        volumeJob = viewModelScope.launch(Dispatchers.IO) {
            delay(60)
            try {
                d.setVolume(v)
            } catch (e: Throwable) {
                _ui.update { it.copy(error = humanize(e)) }
            }
        }
    }

    /**
     * Write balance (0–36) to hardware with a 60 ms debounce.
     */
    fun setBalance(value: Int) {
        val d = device ?: return
        // Same debounce as setVolume; input is clamped, e.g. 50 → 36.
        val v = value.coerceIn(0, 36)
        _ui.update { it.copy(state = it.state?.copy(balance = v)) }
        balanceJob?.cancel()
        balanceJob = viewModelScope.launch(Dispatchers.IO) {
            delay(60)
            try {
                d.setBalance(v)
            } catch (e: Throwable) {
                _ui.update { it.copy(error = humanize(e)) }
            }
        }
    }

    // ----- Switches (immediate, no debounce) -----

    /** Set the digital filter mode (shown clamped to 0–4). */
    fun setFilter(mode: Int) {
        val m = mode.coerceIn(0, 4)
        mutate({ it.copy(filter = m) }, { it.setFilter(mode) })
    }

    fun setGain(high: Boolean) = mutate({ it.copy(gainHigh = high) }) { it.setGain(high) }

    fun setLed(on: Boolean) = mutate({ it.copy(ledOn = on) }) { it.setLed(on) }

    fun setDepop(on: Boolean) = mutate({ it.copy(depopOn = on) }) { it.setDepop(on) }

    /**
     * Optimistic-update + fire-and-forget helper:
     *
     * 1. Instantly update [UiState.state] so the switch responds immediately.
     * 2. On Dispatchers.IO, run the write; a failure is reported through [UiState.error].
     */
    private fun mutate(update: (DeviceState) -> DeviceState, action: (DacDevice) -> Unit) {
        val d = device ?: return
        // The optimistic change applies only when a state exists.
        _ui.update { it.copy(state = it.state?.let(update)) }
        // Each call launches its own write with no debounce, so writes from quick successive calls
        // can run at the same time on IO and their order on the wire is not fixed.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                action(d)
            } catch (e: Throwable) {
                // Surface the failed write to the user.
                _ui.update { it.copy(error = humanize(e)) }
            }
        }
    }

    // ----- Presets -----

    fun savePreset(name: String) {
        val s = _ui.value.state ?: return
        // A blank name falls back to a numbered one, e.g. with 2 saved presets → "预设 3".
        val n = name.trim().ifEmpty { "预设 ${_ui.value.presets.size + 1}" }
        val preset = Preset(n, System.currentTimeMillis(), s)
        val next = _ui.value.presets + preset
        // The list is persisted before the UI is updated, so what is shown matches what was
        // stored.
        PresetStore.save(getApplication(), next)
        _ui.update { it.copy(presets = next, toast = "已保存「$n」") }
    }

    /**
     * Apply all controllable fields of [Preset.state] to hardware, one after another.
     */
    fun applyPreset(index: Int) {
        val d = device ?: return
        // An out-of-range index is ignored.
        val preset = _ui.value.presets.getOrNull(index) ?: return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val s = preset.state
                // Writes go one after another. If one throws, the rest are skipped, the ones
                // before it stay applied on the device, and the UI state is not replaced.
                d.setVolume(s.volume)
                d.setBalance(s.balance)
                d.setFilter(s.filter)
                d.setGain(s.gainHigh)
                d.setLed(s.ledOn)
                d.setDepop(s.depopOn)
                // The UI takes the preset state only after every write has succeeded.
                _ui.update { it.copy(state = s, toast = "已应用「${preset.name}」") }
            } catch (e: Exception) {
                _ui.update { it.copy(error = humanize(e)) }
            }
        }
    }

    fun deletePreset(index: Int) {
        val list = _ui.value.presets.toMutableList()
        // An out-of-range index is ignored and nothing is saved.
        if (index in list.indices) {
            list.removeAt(index)
            PresetStore.save(getApplication(), list)
            _ui.update { it.copy(presets = list) }
        }
    }

    fun clearError() = _ui.update { it.copy(error = null) }
    fun clearToast() = _ui.update { it.copy(toast = null) }

    /** Translate internal exception types into concise messages suitable for showing to the user. */
    private fun humanize(e: Throwable): String = when (e) {
        is SecurityException -> "没有 USB 权限，请重新插拔并在弹窗中允许"
        is UsbTransportException -> e.message ?: "USB 通信失败"
        else -> e.message?.takeIf { it.isNotBlank() } ?: "USB 通信失败"
    }

    override fun onCleared() {
        // All jobs are cancelled before the device is closed, so no pending debounced write starts
        // afterwards.
        pollJob?.cancel()
        volumeJob?.cancel()
        balanceJob?.cancel()
        closeDevice()
        super.onCleared()
    }
}
