/*
 * Abstracts a controllable DAC: readState returns a DeviceState snapshot and may throw the
 * declared exceptions, each setter changes one setting, the diagnostic calls return text lines,
 * and close ends use of the device.
 */
package com.calberex.yunji

import java.io.IOException

interface DacDevice {
    val displayName: String
    val vidPid: String
    val isDemo: Boolean

    /** 读取设备当前状态快照。 */
    @Throws(ReadUnsupportedException::class, UsbTransportException::class, IOException::class)
    fun readState(): DeviceState

    /** 音量索引 0..60。 */
    fun setVolume(index: Int)
    fun setBalance(index: Int)
    fun setFilter(mode: Int)
    fun setGain(high: Boolean)
    fun setLed(on: Boolean)
    fun setDepop(on: Boolean)

    fun readSampleRate(): String?
    fun rawDiagnostics(): List<String>
    fun scanReadCommands(): List<String>

    fun close()
}
