/*
 * Renders the device header card inside a lazy list item from the UI state captured at
 * construction.
 */
package com.calberex.yunji.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calberex.yunji.MainViewModel

class DeviceHeaderItem(private val ui: MainViewModel.UiState) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        DeviceHeaderCard(ui)
    }
}
