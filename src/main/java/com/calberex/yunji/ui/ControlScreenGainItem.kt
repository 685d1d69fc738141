/*
 * Emits GainBalanceCard inside a lazy-list item scope, forwarding the device state and view model
 * without change.
 */
package com.calberex.yunji.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calberex.yunji.DeviceState
import com.calberex.yunji.MainViewModel

@Composable
fun LazyItemScope.ControlScreenGainItem(
    state: DeviceState,
    vm: MainViewModel,
) {
    GainBalanceCard(state, vm)
}
