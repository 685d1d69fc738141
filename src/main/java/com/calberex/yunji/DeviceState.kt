/*
 * Immutable settings snapshot whose derived properties turn the raw balance and filter numbers
 * into display text.
 */
package com.calberex.yunji

/**
 * 设备当前的可显示状态。
 */
data class DeviceState(
    val firmware: String = "",
    val volume: Int = 20,
    val balance: Int = 18,
    val filter: Int = 0,
    val gainHigh: Boolean = false,
    val ledOn: Boolean = true,
    val depopOn: Boolean = true,
) {
    val balanceText: String
        get() {
            // Balance 18 is centre: 15 gives d = -3 and shows 偏左 3, while 20 shows 偏右 2.
            val d = balance - 18
            return when {
                d == 0 -> "居中"
                d < 0 -> "偏左 ${-d}"
                else -> "偏右 $d"
            }
        }

    /**
     * Any filter index outside 0..4 shows a dash instead of throwing.
     */
    val filterName: String get() = FILTER_NAMES.getOrElse(filter) { "—" }

    companion object {
        val FILTER_NAMES = listOf(
            "低延迟陡降",
            "相位补偿陡降",
            "低延迟缓降",
            "相位补偿缓降",
            "无过采样",
        )
    }
}
