/*
 * Draws the connect card inside a lazy list item, passing the captured UI state, view model and
 * device-request callback straight through.
 */
package com.calberex.yunji.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calberex.yunji.MainViewModel

class ConnectCardItem(
    private val ui: MainViewModel.UiState,
    private val vm: MainViewModel,
    private val onRequestDevice: () -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        ConnectCard(ui, vm, onRequestDevice)
    }
}
