/*
 * Shows the input format card for the input format held in the captured UI state.
 */
package com.calberex.yunji.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calberex.yunji.MainViewModel

class InputFormatItem(private val ui: MainViewModel.UiState) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        InputFormatCard(ui.inputFormat)
    }
}
