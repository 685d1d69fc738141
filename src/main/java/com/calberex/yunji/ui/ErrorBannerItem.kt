/*
 * Shows the UI state's current error in an error banner, with the view model's clearError as its
 * callback.
 */
package com.calberex.yunji.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.calberex.yunji.MainViewModel

class ErrorBannerItem(private val ui: MainViewModel.UiState, private val vm: MainViewModel) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Keyed on vm, so the same bound reference is reused across recompositions.
        ErrorBanner(ui.error, remember(vm) { vm::clearError })
    }
}
