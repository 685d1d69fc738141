/*
 * Shows a fixed one-line note as a lazy-list item, in small muted text across the full width. The
 * colour comes from the ColorScheme kept at construction, so a changed scheme needs a new
 * instance.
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

internal class AboutNoteItem(
    private val scheme: ColorScheme,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // An alpha of 0.8 dims onSurfaceVariant further, so the note reads fainter than ordinary
        // secondary text.
        val muted = scheme.onSurfaceVariant.copy(alpha = 0.8f)
        Text(
            text = "无后台服务 · 无网络权限 · 不收集任何数据",
            modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
            color = muted,
            fontSize = 11.sp,
        )
    }
}
