/*
 * Builds the USB diagnostic card from a MainViewModel.UiState snapshot. It shows a host row, an
 * authorization status derived from the state, the list of enumerated device lines and the action
 * buttons. Recheck and disconnect call the view model directly, while the permission request goes
 * to the caller through onRequestDevice. Disconnect is enabled only while the state reports a
 * connection.
 */
package com.calberex.yunji.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calberex.yunji.MainViewModel

/**
 * These three labels take their color from MaterialTheme, not from the scheme parameter passed to
 * the card.
 */
@Composable
private fun UsbRecheckLabel() {
    Text("重新检测", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
}

@Composable
private fun RequestDeviceLabel() {
    Text("申请设备权限", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
}

@Composable
private fun DisconnectLabel() {
    Text("断开", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
}

@Composable
internal fun LazyItemScope.UsbDiagnosticCard(
    ui: MainViewModel.UiState,
    scheme: ColorScheme,
    vm: MainViewModel,
    onRequestDevice: () -> Unit,
) {
    SurfaceCard {
        CardTitle("USB 诊断", "连接异常时把这里的信息发给我")
        Spacer(Modifier.height(8.dp))
        // The host value is fixed text and is not read from the state.
        InfoRow("USB Host", "可用", mono = false)
        // "正常" once an enumerated device line carries vendor id 2FC6
        val authorization = when {
            // A denied permission takes precedence over device presence. If permissionDenied is
            // true and a line contains 2FC6, the row still reads 被拒绝. The device check is a plain
            // case-sensitive substring test on each line.
            ui.permissionDenied -> "被拒绝"
            ui.usbDevices.any { it.contains("2FC6") } -> "正常"
            else -> "无设备"
        }
        InfoRow("授权", authorization, mono = false)
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 10.dp),
            color = scheme.outline,
        )
        Text(
            "已枚举设备",
            color = scheme.onSurface,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(6.dp))
        // An empty list shows a single placeholder. Otherwise each line is printed verbatim in a
        // smaller monospace font, with one Text per entry.
        if (ui.usbDevices.isEmpty()) {
            Text(
                "未检测到 USB 设备",
                color = scheme.onSurfaceVariant,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
            )
        } else {
            ui.usbDevices.forEach { line ->
                Text(
                    line,
                    color = scheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.padding(vertical = 2.dp),
                )
            }
        }

        Spacer(Modifier.height(10.dp))
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            TextButton(
                onClick = vm::refreshUsbInfo,
            ) {
                UsbRecheckLabel()
            }
            TextButton(
                onClick = onRequestDevice,
            ) {
                RequestDeviceLabel()
            }
        }
        // This button sits outside the Row, so it renders on its own line below the recheck and
        // permission buttons. It is disabled while ui.connected is false.
        TextButton(
            onClick = vm::detach,
            enabled = ui.connected,
        ) {
            DisconnectLabel()
        }
    }
}
