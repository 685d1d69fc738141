/*
 * Shows a self-contained card that lists the device models known to work and states that a
 * separate HID-based model family is not supported.
 */
package com.calberex.yunji.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.CompatibilityCard(
    scheme: ColorScheme,
) {
    // This composable wraps itself in SurfaceCard, unlike the about content, so callers can place
    // it directly as a lazy list item.
    SurfaceCard {
        CardTitle("兼容机型", "协议按 VID 识别，同厂新型号通常也能用")
        Spacer(Modifier.height(8.dp))
        Text(
            "YUNJI43198PRO · YUNJI43198ULTRA · You Got Me",
            color = scheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "TTGK 阵营（凌云剑 / 青云剑 / 云中剑 / Q25）走 HID 协议，本版本暂不支持。",
            color = scheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
    }
}
