package com.calberex.yunji

/** Thin seam over the android.hardware.usb control-transfer calls. */
interface UsbTransport {
    /**
     * Timeouts default to XuanRun.TIMEOUT_MS, 2000 ms.
     */
    fun controlOut(packet: ByteArray, timeoutMs: Int = XuanRun.TIMEOUT_MS): Int
    fun controlIn(size: Int, timeoutMs: Int = XuanRun.TIMEOUT_MS): ByteArray
    fun close()
}
