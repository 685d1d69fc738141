/*
 * Renders the about card's body as a heading and three small muted paragraphs: a non-affiliation
 * notice, credit for the reused open-source USB protocol and code tables, and the as-is license
 * disclaimer.
 */
package com.calberex.yunji.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Extends ColumnScope and draws no card surface of its own, so the caller must supply the
 * enclosing column or card.
 */
@Composable
internal fun ColumnScope.AboutCardContent(
    scheme: ColorScheme,
) {
    CardTitle("关于", "云姬 Android 1.0.0")
    Spacer(Modifier.height(8.dp))
    Text(
        "非官方第三方工具，与「云姬」「旋润」及各音频硬件厂商无商业关联；品牌与型号名称仅用于指示兼容性。",
        color = scheme.onSurfaceVariant,
        fontSize = 12.sp,
    )
    Spacer(Modifier.height(6.dp))
    Text(
        "USB 协议、音量码表与平衡码表来自开源项目 yunji-win（MIT），逐字节保持一致。",
        color = scheme.onSurfaceVariant,
        fontSize = 12.sp,
    )
    Spacer(Modifier.height(6.dp))
    Text(
        "软件按 MIT 许可证「按现状」提供，不提供任何担保。",
        color = scheme.onSurfaceVariant,
        fontSize = 12.sp,
    )
}
