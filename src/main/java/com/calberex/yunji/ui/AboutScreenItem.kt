/*
 * Builds a card, shown as an item in a lazy list, with the device read status, an auto-sync switch
 * and a protocol chooser. Values are read from the UiState given at construction, and changes are
 * sent to MainViewModel. The card only displays state and forwards events. It keeps no state of
 * its own, so it shows whatever the UiState holds when it recomposes.
 */
package com.calberex.yunji.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calberex.yunji.MainViewModel

class AboutScreenItem(
    private val ui: MainViewModel.UiState,
    private val vm: MainViewModel,
    private val scheme: ColorScheme,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
            SurfaceCard {
                CardTitle("读取与协议", "读回不准或改了会弹回时，用本地模式")
                Spacer(Modifier.height(10.dp))
                // Shows normal only when ui.readWarning is null. Any non-null warning, whatever
                // its content, switches the label to local mode.
                InfoRow("状态读取", if (ui.readWarning == null) "正常" else "本地模式", false)
                // The switch's position comes from ui.autoSync, and each change goes to
                // vm.setAutoSync. The switch follows the state the view model publishes.
                ToggleRow(
                    title = "自动同步",
                    subtitle = "每 2 秒读一次设备；读回不可靠时保持关闭",
                    value = ui.autoSync,
                    onChange = vm::setAutoSync,
                )
                Spacer(Modifier.height(6.dp))
                Text("协议", color = scheme.onSurfaceVariant, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(8.dp))
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                    // The segment buttons are built by SegmentedButtonOptions from the same ui and
                    // vm that the rest of the card uses.
                    SegmentedButtonOptions(ui, vm)
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    "改协议后请重新插拔设备。自动 = 先试 A6（云姬官方），无响应再试 A7（带校验和）。",
                    color = scheme.onSurfaceVariant,
                    fontSize = 11.sp,
                )
            }
    }
}
