/*
 * Shows the UI state's read warning in a notice banner whose "Got it" button calls the view
 * model's clearReadWarning, remembered per view model.
 */
package com.calberex.yunji.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.calberex.yunji.MainViewModel

class ReadWarningItem(private val ui: MainViewModel.UiState, private val vm: MainViewModel) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        NoticeBanner(
            message = ui.readWarning,
            action = "知道了",
            onAction = remember(vm) { vm::clearReadWarning },
        )
    }
}
