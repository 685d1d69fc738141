/*
 * Adds a small hint line telling the user that every change is written to the device at once and
 * needs no separate save step.
 */
package com.calberex.yunji.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ReadOnlyHintItem(private val scheme: ColorScheme) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Spans the full width with a 4 dp gap above, drawn at 12 sp in the supplied scheme's
        // onSurfaceVariant color.
        Text(
            text = "所有修改会立即写入设备，无需额外保存。",
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            color = scheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
    }
}
