/*
 * Shows a scrolling info and settings screen for the device, built from one MainViewModel.UiState
 * snapshot, and sends every user choice back through the view model. When the screen first appears
 * it asks the view model to refresh its USB info. The device card reads name, IDs and the optional
 * state, showing a dash for any missing value. The switch and protocol buttons call view model
 * setters and only change on screen once a new ui state arrives. The remaining sections are
 * delegated, and only UsbDiagnosticCard receives onRequestDevice.
 */
package com.calberex.yunji.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calberex.yunji.MainViewModel

private const val APP_VERSION = "1.0.0"

@Composable
fun AboutScreen(
    ui: MainViewModel.UiState,
    vm: MainViewModel,
    onRequestDevice: () -> Unit
) {
    val cs = MaterialTheme.colorScheme
    // LaunchedEffect keyed on Unit runs once when the screen enters composition, not on every
    // recomposition caused by ui changes; it runs again only if the screen leaves and comes back.
    LaunchedEffect(Unit) { vm.refreshUsbInfo() }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = 16.dp, top = 8.dp, end = 16.dp, bottom = 28.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            SurfaceCard {
                CardTitle(
                    "设备", if (ui.demo) "旋润 · 演示模式" else if (ui.connected) "旋润 · 已连接" else "未连接",
                )
                Spacer(Modifier.height(8.dp))
                InfoRow("型号", ui.deviceName.ifEmpty { "—" }, false)
                InfoRow("VID / PID", ui.vidPid.ifEmpty { "—" })
                // A firmware value of 3 shows "Rev. 3"; a null state or null firmware falls back
                // to the dash.
                InfoRow("固件", ui.state?.firmware?.let { "Rev. $it" } ?: "—")
                InfoRow("音量", ui.state?.volume?.toString() ?: "—")
                InfoRow("滤波", ui.state?.filterName ?: "—", false)
            }
        }

        item {
            SurfaceCard {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("自动同步", Modifier.weight(1f), color = cs.onSurfaceVariant)
                    // checked reads ui.autoSync, so the switch moves only after setAutoSync
                    // updates the state.
                    Switch(checked = ui.autoSync, onCheckedChange = vm::setAutoSync)
                }
                Spacer(Modifier.height(8.dp))
                // Protocol selection: auto-detect or a fixed protocol
                SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                    // Selection compares ui.protocol with the literal strings, so any other value
                    // leaves no button selected. itemShape(index, 3) gives the first and last of
                    // the three buttons their rounded outer ends.
                    SegmentedButton(
                        selected = ui.protocol == "auto", onClick = { vm.setProtocol("auto") },
                        shape = SegmentedButtonDefaults.itemShape(0, 3), label = { AutoProtocolLabel() },
                    )
                    SegmentedButton(
                        selected = ui.protocol == "a6", onClick = { vm.setProtocol("a6") },
                        shape = SegmentedButtonDefaults.itemShape(1, 3), label = { A6ProtocolLabel() },
                    )
                    SegmentedButton(
                        selected = ui.protocol == "a7", onClick = { vm.setProtocol("a7") },
                        shape = SegmentedButtonDefaults.itemShape(2, 3), label = { A7ProtocolLabel() },
                    )
                }
            }
        }

        item { AboutItem(vm, ui, cs)(this) }

        item { UsbDiagnosticCard(ui, cs, vm, onRequestDevice) }

        item { AboutSurfaceItem(cs)(this) }

        item { AboutNoteItem(cs)(this) }

        item { CompatibilityCard(cs) }
    }
}
