/*
 * Provides the shared building blocks of the screens: a card container, title and info rows, a
 * toggle row, banners, a status pill, the brand disc and the large number. Colours are read from
 * MaterialTheme.colorScheme when each is composed, so they follow the current theme. Accent,
 * warning and danger tints come from YunjiAccent, YunjiWarning and YunjiDanger. NoticeBanner and
 * ErrorBanner both delegate to the private Banner, which draws the tinted box and the message and
 * leaves the trailing control to its caller.
 */
package com.calberex.yunji.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The rounded card that every screen is built from; its content is a column. */
@Composable
fun SurfaceCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // Clipping comes before the background, and the border uses the same 24 dp shape, so the fill
    // stays inside the rounded corners and the outline follows them. Padding comes last so the
    // content sits inside the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(scheme.surface)
            .border(1.dp, scheme.outline, RoundedCornerShape(24.dp))
            .padding(18.dp),
        content = content,
    )
}

/** A card's title and subtitle, with an optional note at the end of the title line. */
@Composable
fun CardTitle(title: String, subtitle: String, trailing: String? = null) {
    val scheme = MaterialTheme.colorScheme
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column all the width left over, so the trailing note is pushed
        // to the end and long titles wrap instead of pushing it off.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = scheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(2.dp))
            Text(subtitle, color = scheme.onSurfaceVariant, fontSize = 12.sp)
        }
        // With no trailing note, the row holds only the text column.
        trailing?.let {
            Text(it, color = scheme.onSurfaceVariant, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        }
    }
}

/** A label and its value on one line; the value is monospace unless [mono] is false. */
@Composable
fun InfoRow(label: String, value: String, mono: Boolean = true) {
    val scheme = MaterialTheme.colorScheme
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The label takes the leftover width, so the value stays at its natural width against the
        // right edge.
        Text(label, modifier = Modifier.weight(1f), color = scheme.onSurfaceVariant, fontSize = 13.sp)
        Text(
            value,
            color = scheme.onSurface,
            fontSize = 13.sp,
            fontFamily = if (mono) FontFamily.Monospace else FontFamily.Default,
        )
    }
}

/** Title, subtitle and a switch; the whole row toggles. */
@Composable
fun ToggleRow(title: String, subtitle: String, value: Boolean, onChange: (Boolean) -> Unit) {
    val scheme = MaterialTheme.colorScheme
    // The toggleable modifier makes the whole row one target with the Switch role and an on/off
    // state; tests find it by its title text and check that state.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = value, role = Role.Switch, onValueChange = onChange)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = scheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(2.dp))
            Text(subtitle, color = scheme.onSurfaceVariant, fontSize = 12.sp)
        }
        Spacer(Modifier.width(8.dp))
        // onCheckedChange = null makes the Switch display-only, so a tap is handled once by the
        // row and not a second time by the switch.
        Switch(
            checked = value,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(checkedTrackColor = YunjiAccent),
        )
    }
}

/** A warning-coloured message with one action button. */
@Composable
fun NoticeBanner(message: String?, action: String, onAction: () -> Unit) {
    // The button text uses the same warning colour as the banner around it.
    Banner(message, YunjiWarning) {
        TextButton(onClick = onAction) { Text(action, color = YunjiWarning, fontWeight = FontWeight.SemiBold) }
    }
}

/** An error message with a close button. */
@Composable
fun ErrorBanner(message: String?, onClose: () -> Unit) {
    Banner(message, YunjiDanger) {
        // The content description 关闭 is also how the connect test finds and presses this button.
        IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = "关闭", tint = YunjiDanger) }
    }
}

/**
 * Shared body of both banners: a rounded row filled with [color] at 12% alpha and outlined at 40%,
 * with the message taking the free width and [end] placed after it.
 */
@Composable
private fun Banner(message: String?, color: Color, end: @Composable () -> Unit) {
    // The start padding is larger than the end padding, so the text sits in from the left edge
    // while the trailing button stays close to the right corner.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(color.copy(alpha = 0.12f))
            .border(1.dp, color.copy(alpha = 0.4f), RoundedCornerShape(18.dp))
            .padding(start = 16.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null message draws as an empty text; the banner itself is still drawn.
        Text(
            message.orEmpty(),
            modifier = Modifier.weight(1f).padding(vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 13.sp,
        )
        // The caller's control sits at the right edge because the message before it is weighted.
        end()
    }
}

/** A small rounded status label in [color]. */
@Composable
fun StatusPill(text: String, color: Color) {
    // RoundedCornerShape(50) is 50 percent of the height, which gives fully round ends at any text
    // length; the 14% alpha fill lets the text keep the full colour.
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.14f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
    )
}

/** The app's mark: a plain accent disc. */
@Composable
fun BrandMark(size: Dp) {
    // Clipping to a circle before the background gives a filled disc of diameter [size].
    Box(Modifier.size(size).clip(CircleShape).background(YunjiAccent))
}

/** The large volume number. */
@Composable
fun NumberText(value: String) {
    // Monospace keeps every digit the same width, so the number does not shift sideways as the
    // volume changes.
    Text(
        value,
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 48.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Monospace,
    )
}
