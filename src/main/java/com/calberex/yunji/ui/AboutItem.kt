/*
 * Draws a card that lets the user request raw diagnostic output and start a read-only scan through
 * MainViewModel, then read and copy the lines that come back. AboutItem holds one UiState snapshot
 * given at construction, so the card shows only that snapshot's connected, diagnostics, scanning
 * and scanResults values. Clicks call the view model directly. Each result list appears only when
 * it is non-empty, with a copy button that puts the lines on the clipboard.
 */
package com.calberex.yunji.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calberex.yunji.MainViewModel

internal class AboutItem(
    private val vm: MainViewModel,
    private val ui: MainViewModel.UiState,
    private val scheme: ColorScheme
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        SurfaceCard {
            CardTitle("原始报文", "读数不对时点一下，把这 6 行发给我")
            Spacer(Modifier.height(10.dp))
            // Keying remember on vm keeps one bound reference across recompositions, so the Button
            // gets the same onClick each time; a different vm gives a new reference.
            val onRunDiagnostics = remember(vm) { vm::runDiagnostics }
            val connected = ui.connected
            // The positional arguments are onClick, modifier and enabled, so the diagnostics
            // request can be clicked only while ui.connected is true.
            Button(
                onRunDiagnostics,
                Modifier
                    .fillMaxWidth()
                    .height(44.dp),
                connected,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = YunjiAccent),
                content = { Text("读取原始报文") }
            )
            // With an empty diagnostics list, neither the lines nor their copy button are drawn,
            // and only the request button shows.
            if (ui.diagnostics.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                val clipboard = LocalClipboardManager.current
                for (line in ui.diagnostics) {
                    Text(
                        line,
                        Modifier.padding(vertical = 1.dp),
                        color = scheme.onSurfaceVariant,
                        fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
                // Keyed on ui as well as clipboard, so the lambda is rebuilt for each new snapshot
                // and copies the lines on screen. Lines are joined with newlines and no trailing
                // one, so ["A", "B"] is copied as A, a line break, then B.
                val onCopyDiagnostics = remember(clipboard, ui) {
                    {
                        clipboard.setText(AnnotatedString(ui.diagnostics.joinToString("\n")))
                    }
                }
                TextButton(
                    onCopyDiagnostics,
                    content = { Text("复制") }
                )
            }
            Spacer(Modifier.height(10.dp))
            // Remembered per vm, like the diagnostics handler, so the OutlinedButton keeps a
            // stable onClick.
            val onScan = remember(vm) { vm::scanReadCommands }
            // Requires a connection and no scan in progress, so scanReadCommands is not called again
            // until scanning clears.
            val scanEnabled = ui.connected && !ui.scanning
            // While a scan runs, the button stays visible but disabled, and its label switches to
            // the in-progress text.
            OutlinedButton(
                onScan, Modifier.fillMaxWidth(), scanEnabled,
                shape = RoundedCornerShape(12.dp),
                content = {
                    Text(if (ui.scanning) "扫描中…" else "只读扫描")
                }
            )
            Text(
                "只读扫描，不会修改设备配置。",
                Modifier.padding(top = 6.dp),
                color = scheme.onSurfaceVariant,
                fontSize = 11.sp
            )
            // Scan results follow the same rule as diagnostics: they appear only when non-empty
            // and use the same monospace row styling.
            if (ui.scanResults.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                val clipboard = LocalClipboardManager.current
                for (line in ui.scanResults) {
                    Text(
                        line,
                        Modifier.padding(vertical = 1.dp),
                        color = scheme.onSurfaceVariant,
                        fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
                // Rebuilt whenever ui changes, so a copy always takes the scanResults of the
                // snapshot being drawn, joined with newlines like the diagnostics copy.
                val onCopyScanResults = remember(clipboard, ui) {
                    {
                        clipboard.setText(
                            AnnotatedString(
                                ui.scanResults.joinToString(
                                    "\n"
                                )
                            )
                        )
                    }
                }
                TextButton(
                    onCopyScanResults,
                    content = { Text("复制") }
                )
            }
        }
    }

}
