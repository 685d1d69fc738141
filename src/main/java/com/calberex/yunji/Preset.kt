package com.calberex.yunji

data class Preset(
    val name: String,
    val created: Long,
    val state: DeviceState,
) {
    /** One readable line listing the preset's main settings. */
    val summary: String get() = buildList {
        add("音量 ${state.volume}")
        // Filter is stored zero-based but shown one-based, so filter 0 displays as 滤波 1.
        add("滤波 ${state.filter + 1}")
        if (state.gainHigh) add("高增益")
        if (!state.ledOn) add("灯关")
    }.joinToString(" · ")
}
