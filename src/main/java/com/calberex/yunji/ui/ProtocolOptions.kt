/*
 * Builds the protocol selector: three segmented buttons, each pairing a stored protocol key with
 * its label. A button is drawn as selected when UiState.protocol equals its key, and a tap sends
 * that key to MainViewModel.setProtocol.
 */
package com.calberex.yunji.ui

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.calberex.yunji.MainViewModel

@Composable
internal fun AutoProtocolLabel() {
    Text("自动", fontSize = 13.sp)
}

@Composable
internal fun A6ProtocolLabel() {
    Text("A6", fontSize = 13.sp)
}

@Composable
internal fun A7ProtocolLabel() {
    Text("A7", fontSize = 13.sp)
}

/** The three protocol buttons (自动, A6, A7), selected by ui.protocol. */
@Composable
fun SingleChoiceSegmentedButtonRowScope.SegmentedButtonOptions(ui: MainViewModel.UiState, vm: MainViewModel) {
    // The keys are the exact strings compared with ui.protocol, so a protocol value other than
    // these three leaves no button selected.
    val options: List<Pair<String, @Composable () -> Unit>> = listOf(
        "auto" to { AutoProtocolLabel() },
        "a6" to { A6ProtocolLabel() },
        "a7" to { A7ProtocolLabel() },
    )
    // index and options.size give each button its place in the row's shape, so only the two outer
    // ends are rounded.
    options.forEachIndexed { index, (value, label) ->
        SegmentedButton(
            selected = ui.protocol == value,
            onClick = { vm.setProtocol(value) },
            shape = SegmentedButtonDefaults.itemShape(index, options.size),
            label = label,
        )
    }
}
