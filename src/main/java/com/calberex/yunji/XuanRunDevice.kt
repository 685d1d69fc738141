/*
 * Drives a USB DAC over 7-byte control packets. Setters build one packet with packetOf and send it
 * through write. Reads go through readRaw, which writes a request, waits, reads 7 bytes back and
 * accepts them only if byte 1 echoes the current magic and byte 2 echoes the command. magic and
 * useChecksum are shared state: detectProtocol sets them on the first readState, readState
 * switches them to 0xA7 when AUTO gets an untrustworthy A6 state, and the diagnostic scans
 * override them temporarily and then restore them. Every public USB operation except close holds
 * lock, so packets from different threads never interleave.
 */
package com.calberex.yunji

import android.util.Log
import kotlin.math.abs

/**
 * 适用于 7 字节单包协议的设备。
 *
 * 包格式：[0xC1][magic][cmd][arg0][arg1][0][checksum]
 *   magic 为 0xA6（无校验）或 0xA7（第 7 字节为前 6 字节之和）
 */
class XuanRunDevice(
    private val transport: UsbTransport,
    override val displayName: String,
    private val vid: Int,
    private val pid: Int,
    private val variant: ProtocolVariant = ProtocolVariant.AUTO
) : DacDevice {

    companion object {
        private const val TAG = "YunjiUsb"
    }

    /**
     * Each ID becomes four uppercase hex digits, e.g. vid 0x1234 and pid 0xAB give "1234:00AB".
     */
    override val vidPid: String = "%04X:%04X".format(vid, pid)

    override val isDemo: Boolean = false

    // 串行化所有 USB 操作
    private val lock = Any()

    // 协商出的协议参数（首次 readState 时探测）
    private var protocolDetected = false
    /**
     * Read both by packetOf and by readRaw's echo check, so changing it changes what is sent and
     * what is accepted.
     */
    private var magic: Int = 0xA6
    private var useChecksum: Boolean = false

    // ── 协议探测 ──────────────────────────────────────────
    /** 探测协议，顺序取决于配置变体。仅在首次 readState 时调用。 */
    private fun detectProtocol() {
        // Under AUTO, 0xA6 is tried first, so a device that answers both formats keeps A6 unless
        // readState later falls back.
        val candidates = when (variant) {
            ProtocolVariant.A6 -> listOf(0xA6 to false)
            ProtocolVariant.A7 -> listOf(0xA7 to true)
            ProtocolVariant.AUTO -> listOf(0xA6 to false, 0xA7 to true)
        }
        var lastEx: Exception? = null
        for ((m, cs) in candidates) {
            magic = m; useChecksum = cs
            try {
                // Each candidate gets one attempt, so a silent device costs at most one timeout
                // per format. A successful read leaves magic and useChecksum set to this
                // candidate.
                readRaw(XuanRun.READ_FIRMWARE, attempts = 1)
                Log.i(TAG, "protocol=0x%02X checksum=%s".format(magic, useChecksum))
                return
            } catch (e: Exception) { lastEx = e }
        }
        // If every candidate fails, the fields go back to A6 without checksum and the last error
        // is rethrown.
        magic = 0xA6; useChecksum = false
        throw lastEx ?: UsbTransportException("设备没有响应")
    }

    // ── DacDevice 接口实现 ────────────────────────────────
    override fun readState(): DeviceState = synchronized(lock) {
        // The flag is set only after detectProtocol returns, so a failed probe is repeated on the
        // next readState.
        if (!protocolDetected) { detectProtocol(); protocolDetected = true }
        try {
            readStateOnce()
        } catch (e: ReadUnsupportedException) {
            // AUTO：A6 状态不可信时回退 A7 整组重试
            if (variant == ProtocolVariant.AUTO && magic == 0xA6) {
                Log.w(TAG, "A6 状态不可信，回退 A7 重试")
                // The switch to A7 is kept for later calls. Only one retry is made, and its errors
                // propagate to the caller.
                magic = 0xA7; useChecksum = true
                readStateOnce()
            } else throw e
        }
    }

    /**
     * Makes three reads in sequence (firmware, volume/balance, status), each with up to three
     * attempts. Re-entering lock here is fine because JVM monitors are reentrant.
     */
    private fun readStateOnce(): DeviceState = synchronized(lock) {
        val firmware = readFirmware()
        val vb = readVolumeBalance()
        val bytes = readStatus()
        val filterByte = bytes[0]; val gainByte = bytes[1]
        val outputByte = bytes[2];  val depopByte = bytes[3]

        // Any out-of-range byte throws ReadUnsupportedException, which readState treats as a
        // reason to retry under A7.
        if (filterByte !in 0..4 || gainByte !in 0..1 ||
            outputByte !in 0..2 || depopByte !in 0..1) {
            throw ReadUnsupportedException(
                "状态字节超出范围：" + bytes.joinToString(" ") { "%02X".format(it) })
        }
        // 三项无有效值且状态全 0：高置信不可信（退 A7 重试）
        if (firmware == "0" && vb == Triple(0, 0, 0) && bytes.all { it == 0 })
            throw ReadUnsupportedException("设备返回全零状态")

        // The volume byte snaps to the nearest table entry. For example, with entries 10 and 20, a
        // byte of 14 maps to the index of 10, and ties go to the lower index because minByOrNull
        // keeps the first minimum.
        val volIdx = volumeIndex(vb.first)
        val balIdx = balanceIndex(vb.second, vb.third)

        DeviceState(
            firmware     = firmware,
            volume       = volIdx,
            balance      = balIdx,
            filter       = filterByte,
            gainHigh     = gainByte == 1,
            ledOn        = outputByte == 0,    // 0=指示灯开
            depopOn      = depopByte == 0      // 0=爆破音消除开
        )
    }

    /**
     * The firmware string is the decimal value of response byte 3, so a zero byte yields the "0"
     * checked in readStateOnce.
     */
    private fun readFirmware(): String =
        readRaw(XuanRun.READ_FIRMWARE)[3].toInt().and(0xFF).toString()

    private fun readVolumeBalance(): Triple<Int, Int, Int> {
        // Bytes 4..6 of the reply carry volume, left and right. Bytes 0..2 are the header that
        // readRaw has already validated.
        val resp = readRaw(XuanRun.READ_VOL_BALANCE)
        val vol  = resp[4].toInt().and(0xFF)
        val left = resp[5].toInt().and(0xFF)
        val right= resp[6].toInt().and(0xFF)
        return Triple(vol, left, right)
    }

    private fun readStatus(): IntArray {
        val resp = IntArray(4)
        // The four status bytes are response bytes 3..6, masked to 0..255 so the range checks in
        // readStateOnce compare unsigned values.
        val respBytes = readRaw(XuanRun.READ_STATUS)
        resp[0] = respBytes[3].toInt().and(0xFF)
        resp[1] = respBytes[4].toInt().and(0xFF)
        resp[2] = respBytes[5].toInt().and(0xFF)
        resp[3] = respBytes[6].toInt().and(0xFF)
        return resp
    }

    override fun readSampleRate(): String? = synchronized(lock) {
        try {
            // Any transport failure or unknown code yields null instead of an exception.
            val rateCode = readRaw(XuanRun.READ_SAMPLE_RATE)[3].toInt().and(0xFF)
            decodeSampleRate(rateCode)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 解码采样率。编码规则：
     *   0x00       = 无效
     *   0x01~0x08  = PCM 采样率
     *   0x10~0x17  = PCM 采样率
     *   0x20~0x22  = DSD 码率（0x20=DSD64, 0x21=DSD128, 0x22=DSD256）
     */
    private fun decodeSampleRate(code: Int): String? = when (code) {
        // Both code groups map to the same PCM texts, e.g. 0x04 and 0x13 both give "96.0 kHz".
        // 0x00 and any unlisted code fall through to null.
        0x01 -> "44.1 kHz";  0x02 -> "48.0 kHz"
        0x03 -> "88.2 kHz";  0x04 -> "96.0 kHz"
        0x05 -> "176.4 kHz"; 0x06 -> "192.0 kHz"
        0x07 -> "352.8 kHz"; 0x08 -> "384.0 kHz"
        0x10 -> "44.1 kHz";  0x11 -> "48.0 kHz"
        0x12 -> "88.2 kHz";  0x13 -> "96.0 kHz"
        0x14 -> "176.4 kHz"; 0x15 -> "192.0 kHz"
        0x16 -> "352.8 kHz"; 0x17 -> "384.0 kHz"
        0x20 -> "DSD64"; 0x21 -> "DSD128"; 0x22 -> "DSD256"
        else -> null
    }

    /** 将原始 volume-byte 映射到最近的档位索引。 */
    private fun volumeIndex(vol: Int): Int =
        XuanRun.VOLUME_TABLE.indices.minByOrNull { abs(XuanRun.VOLUME_TABLE[it] - vol) } ?: 0

    /**
     * Left is checked first: a nonzero left value returns the first BALANCE_L index equal to it;
     * otherwise a nonzero right value is looked up in BALANCE_R. If both are zero or there is no
     * exact match, the result is index 18.
     */
    private fun balanceIndex(left: Int, right: Int): Int {
        if (left == 0 && right == 0) return 18
        if (left > 0) XuanRun.BALANCE_L.indices.forEach { if (XuanRun.BALANCE_L[it] == left) return it }
        if (right > 0) XuanRun.BALANCE_R.indices.forEach { if (XuanRun.BALANCE_R[it] == right) return it }
        return 18
    }

    override fun setVolume(index: Int) = synchronized(lock) {
        // The index is clamped to 0..60, and the table value, not the index, is sent as arg0.
        write(XuanRun.CMD_VOLUME, XuanRun.VOLUME_TABLE[index.coerceIn(0, 60)])
    }

    override fun setBalance(index: Int) = synchronized(lock) {
        val i = index.coerceIn(0, 36)
        // One index selects a pair, arg0 from BALANCE_L and arg1 from BALANCE_R, which mirrors how
        // balanceIndex reads them back.
        write(XuanRun.CMD_BALANCE, XuanRun.BALANCE_L[i], XuanRun.BALANCE_R[i])
    }

    override fun setFilter(mode: Int) = synchronized(lock) {
        write(XuanRun.CMD_FILTER, mode.coerceIn(0, 4))
    }

    override fun setGain(high: Boolean) = synchronized(lock) {
        write(XuanRun.CMD_ELE_LEVEL, if (high) 1 else 0)
    }

    override fun setLed(on: Boolean) = synchronized(lock) {
        // Matches the decoding in readStateOnce: 0 means the LED is on, and off is sent as 2.
        write(XuanRun.CMD_LED, if (on) 0 else 2)
    }

    override fun setDepop(on: Boolean) = synchronized(lock) {
        // As with the LED, 0 turns depop on and 1 turns it off, matching the depopOn decoding.
        write(XuanRun.CMD_DEPOP, if (on) 0 else 1)
    }

    override fun close() = transport.close()

    // ── 读命令扫描 ───────────────────────────
    override fun scanReadCommands(): List<String> {
        val results = mutableListOf<String>()
        synchronized(lock) {
            // 临时保存协议参数，用 A6 包格式扫描
            val savedMagic  = magic
            val savedChecksum = useChecksum
            // Forced to A6 without checksum so every command is probed in the same format, and
            // readRaw's echo check expects 0xA6 in byte 1.
            magic = 0xA6; useChecksum = false

            // cmd 0xA0~0xAF：底层读命令范围
            for (cmd in 0xA0..0xAF) {
                try {
                    // Each command gets a single attempt with a 600 ms timeout. A failure becomes
                    // a result line rather than stopping the scan, giving one line per command, 16
                    // in all.
                    val r = readRaw(cmd, attempts = 1, timeoutMs = 600)
                    val hex = r.joinToString(" ") { "%02X".format(it) }
                    results.add("cmd 0x%02X → %s".format(cmd, hex))
                } catch (e: Exception) {
                    results.add("cmd 0x%02X → 无响应".format(cmd))
                }
            }

            // Restores the negotiated format so later reads and writes use it again.
            magic = savedMagic; useChecksum = savedChecksum
        }
        return results
    }

    // 诊断用：A6/A7 探测 + 多 cmd 读取原始 IN（结束后恢复协议参数）
    override fun rawDiagnostics(): List<String> {
        val out = ArrayList<String>()
        synchronized(lock) {
            val savedMagic    = magic
            val savedChecksum = useChecksum
            // Tries both formats against the three state commands, giving six lines. A failed read
            // shows its error message or a fallback text.
            for ((m, cs) in listOf(0xA6 to false, 0xA7 to true)) {
                magic = m; useChecksum = cs
                for (cmd in listOf(XuanRun.READ_FIRMWARE, XuanRun.READ_VOL_BALANCE, XuanRun.READ_STATUS)) {
                    val tag = "0x%02X cmd 0x%02X".format(m, cmd)
                    try {
                        val r = readRaw(cmd, attempts = 1)
                        out += "$tag → " + r.joinToString(" ") { "%02X".format(it) }
                    } catch (e: Exception) {
                        out += "$tag → ${e.message ?: "无响应"}"
                    }
                }
            }
            magic = savedMagic; useChecksum = savedChecksum
        }
        return out
    }

    // ── USB 低层读写 ─────────────────────────────────────
    private fun write(cmd: Int, a0: Int = 0, a1: Int = 0, timeoutMs: Int = XuanRun.TIMEOUT_MS) {
        val packet = packetOf(cmd, a0, a1)
        val rc = transport.controlOut(packet, timeoutMs)
        Log.d(TAG, "OUT cmd=0x%02X a0=%d a1=%d rc=%d".format(cmd, a0, a1, rc))
        // rc is logged before the check. A negative value is treated as failure and any
        // non-negative value as success.
        if (rc < 0) throw UsbTransportException("写入失败（cmd 0x%02X）".format(cmd))
    }

    private fun readRaw(cmd: Int, a0: Int = 0, a1: Int = 0,
                        attempts: Int = 3, timeoutMs: Int = XuanRun.TIMEOUT_MS): ByteArray {
        var lastEx: Exception? = null
        var lastHex: String? = null
        repeat(attempts) { i ->
            try {
                write(cmd, a0, a1, timeoutMs)
                // Waits 10, 20 and 30 ms on attempts 0, 1 and 2 before reading back, giving the
                // device more time on each retry.
                Thread.sleep(10L * (i + 1))
                val resp = transport.controlIn(7, timeoutMs)
                // A short reply, or one whose magic or command byte differs, counts as a failed
                // attempt, and the loop moves on to the next attempt.
                if (resp.size < 7) {
                    lastEx = UsbTransportException("设备未返回数据（cmd 0x%02X）".format(cmd))
                    return@repeat
                }
                val m = resp[1].toInt().and(0xFF)
                val c = resp[2].toInt().and(0xFF)
                if (m != magic || c != cmd) {
                    lastEx = UsbTransportException("响应不匹配（cmd 0x%02X）".format(cmd))
                    lastHex = resp.joinToString(" ") { "%02X".format(it) }
                    return@repeat
                }
                Log.d(TAG, "IN  cmd=0x%02X %s".format(cmd, resp.joinToString(" ") { "%02X".format(it) }))
                return resp
            } catch (e: Exception) {
                lastEx = e
                Log.w(TAG, "read failed cmd=0x%02X".format(cmd), e)
            }
        }
        // Once all attempts fail, the last error message is thrown, with the hex of the last
        // mismatched reply appended if there was one.
        val base = lastEx?.message ?: "USB 传输失败"
        val suffix = lastHex?.let { "：$it" } ?: ""
        throw UsbTransportException(base + suffix)
    }

    private fun packetOf(cmd: Int, a0: Int, a1: Int): ByteArray {
        val p = ByteArray(7)
        p[0] = 0xC1.toByte()
        p[1] = magic.toByte()
        p[2] = cmd.toByte()
        p[3] = a0.toByte()
        p[4] = a1.toByte()
        // p[5]=0, p[6]=0 已填充
        if (useChecksum) {
            var sum = 0
            for (i in 0..5) sum += p[i].toInt().and(0xFF)
            // The checksum is the low byte of the sum of bytes 0..5. For example, C1 A7 A0 00 00
            // 00 sums to 0x208, so byte 6 becomes 0x08. Without a checksum, byte 6 keeps the
            // array's initial 0.
            p[6] = (sum and 0xFF).toByte()
        }
        return p
    }
}
