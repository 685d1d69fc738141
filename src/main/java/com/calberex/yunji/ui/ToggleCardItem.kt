/*
 * Draws the toggle card inside a lazy list item from the captured device state, passing the view
 * model along unchanged.
 */
package com.calberex.yunji.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calberex.yunji.DeviceState
import com.calberex.yunji.MainViewModel

class ToggleCardItem(private val state: DeviceState, private val vm: MainViewModel) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        ToggleCard(state, vm)
    }
}
