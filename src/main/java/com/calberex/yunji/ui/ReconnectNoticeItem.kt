/*
 * Shows a banner saying contact with the device was lost and is being retried automatically; its
 * Retry button calls the view model's refresh.
 */
package com.calberex.yunji.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.calberex.yunji.MainViewModel

class ReconnectNoticeItem(private val vm: MainViewModel) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        NoticeBanner(
            message = "与设备失去联系，正在自动重试",
            action = "重试",
            onAction = remember(vm) { vm::refresh },
        )
    }
}
