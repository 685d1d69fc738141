package com.calberex.yunji

import android.hardware.usb.UsbDevice

object XuanRun {
    const val VENDOR_ID = 0x2FC6

    /** Known PIDs. matches() checks the vendor ID only. */
    val PRODUCT_IDS = setOf(0xF0FB, 0xF0FC, 0xF0FD)

    const val REQ_TYPE_OUT = 0x43 // H2D | Vendor | Other
    const val REQ_TYPE_IN = 0xC3 // D2H | Vendor | Other
    const val REQ_WRITE = 0xA0
    const val REQ_READ = 0xA1
    /**
     * Sent as wIndex on every control transfer in both directions.
     */
    const val USB_INDEX = 0x09A0
    const val TIMEOUT_MS = 2000

    // Write command IDs
    const val CMD_FILTER = 0x01
    const val CMD_ELE_LEVEL = 0x02
    const val CMD_VOLUME = 0x04
    const val CMD_BALANCE = 0x05
    const val CMD_LED = 0x06
    const val CMD_DEPOP = 0x07

    // Read command IDs
    const val READ_FIRMWARE = 0xA0
    const val READ_SAMPLE_RATE = 0xA1
    const val READ_VOL_BALANCE = 0xA2
    const val READ_STATUS = 0xA3

    /** Volume gear -> attenuation register value. */
    val VOLUME_TABLE = intArrayOf(
        0xFF, 0xC8, 0xB4, 0xAA, 0xA0, 0x96, 0x8C, 0x82, 0x7A, 0x74, 0x6E, 0x6A, 0x66, 0x62, 0x5E,
        0x5A, 0x58, 0x56, 0x54, 0x52, 0x50, 0x4E, 0x4C, 0x4A, 0x48, 0x46, 0x44, 0x42, 0x40, 0x3E,
        0x3C, 0x3A, 0x38, 0x36, 0x34, 0x32, 0x30, 0x2E, 0x2C, 0x2A, 0x28, 0x26, 0x24, 0x22, 0x20,
        0x1E, 0x1C, 0x1A, 0x18, 0x16, 0x14, 0x12, 0x10, 0x0E, 0x0C, 0x0A, 0x08, 0x06, 0x04, 0x02,
        0x00,
    )

    /** Balance gear -> left/right register, center 18. */
    val BALANCE_L = IntArray(37) { maxOf(0, it - 18) }
    /**
     * Valid gears are 0..36. Gear 0 gives L 0, R 18; gear 18 gives both 0; gear 36 gives L 18, R
     * 0.
     */
    val BALANCE_R = IntArray(37) { maxOf(0, 18 - it) }

    /**
     * Any product ID from this vendor matches, because PRODUCT_IDS is not consulted here.
     */
    fun matches(device: UsbDevice): Boolean = device.vendorId == VENDOR_ID
}
