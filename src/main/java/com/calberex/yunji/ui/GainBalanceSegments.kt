/*
 * Draws a two-segment single-choice gain control: the first segment shows selected when
 * state.gainHigh is false, the second when it is true, and each click calls vm.setGain with its
 * own value.
 */
package com.calberex.yunji.ui

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.calberex.yunji.DeviceState
import com.calberex.yunji.MainViewModel

@Composable
fun SingleChoiceSegmentedButtonRowScope.GainBalanceSegments(
    state: DeviceState,
    vm: MainViewModel,
) {
    // Keyed on vm so the same click lambda is reused across recompositions until the view model
    // changes.
    val onLow = remember(vm) { { vm.setGain(false) } }
    SegmentedButton(
        selected = !state.gainHigh,
        onClick = onLow,
        shape = SegmentedButtonDefaults.itemShape(0, 2),
        label = { },
    )
    val onHigh = remember(vm) { { vm.setGain(true) } }
    SegmentedButton(
        selected = state.gainHigh,
        onClick = onHigh,
        shape = SegmentedButtonDefaults.itemShape(1, 2),
        label = { },
    )
}
