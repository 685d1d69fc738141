/*
 * Fills a row with the scan status. While ui.scanning is true, the row shows a small spinner and
 * an in-progress label. Otherwise it shows a label naming the read-command range 0xA0–0xAF.
 */
package com.calberex.yunji.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calberex.yunji.MainViewModel

class ScanStatusLabel(private val ui: MainViewModel.UiState) {
    @Composable
    operator fun RowScope.invoke() {
        // Only ui.scanning decides which branch is drawn.
        if (ui.scanning) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            // The spinner and this gap appear only while scanning.
            Spacer(Modifier.width(8.dp))
            Text("扫描中…", fontSize = 13.sp)
        } else {
            Text("扫描只读命令 0xA0–0xAF", fontSize = 13.sp)
        }
    }
}
