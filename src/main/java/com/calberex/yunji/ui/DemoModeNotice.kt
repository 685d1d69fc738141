/*
 * Shows a banner saying the app is in demo mode, with fake values that control no real device; its
 * "connect real device" button calls the injected callback.
 */
package com.calberex.yunji.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class DemoModeNotice(private val onRequestDevice: () -> Unit) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        NoticeBanner(
            message = "演示模式：当前数值是假的，不会控制真实设备",
            action = "连接真机",
            onAction = onRequestDevice,
        )
    }
}
