/*
 * Holds the app's accent and status colors, a dark and a light Material 3 color scheme, and two
 * composables that apply them. YunjiTheme picks the scheme from its darkTheme flag, which defaults
 * to the system setting. YunjiBackground chooses its gradient from the system setting alone, so it
 * can disagree with a darkTheme value passed explicitly to YunjiTheme.
 */
package com.calberex.yunji.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

val YunjiAccent = Color(0xFF7C8CF8)

val YunjiAccentDeep = Color(0xFF9B7BF7)

val YunjiSignal = Color(0xFF45D08A)

val YunjiWarning = Color(0xFFF2A93B)

val YunjiDanger = Color(0xFFF26D6D)

/**
 * The dark scheme reuses the shared accent, deep accent and danger constants for primary,
 * secondary and error.
 */
private val DarkScheme =
    darkColorScheme(
        primary = YunjiAccent,
        onPrimary = Color.White,
        primaryContainer = Color(0xFF2A2F45),
        onPrimaryContainer = Color(0xFFDDE1FF),
        secondary = YunjiAccentDeep,
        background = Color(0xFF0A0B0E),
        onBackground = Color(0xFFF4F3F0),
        surface = Color(0xFF15171D),
        onSurface = Color(0xFFF4F3F0),
        surfaceVariant = Color(0xFF1C1F27),
        onSurfaceVariant = Color(0xFF8F929C),
        error = YunjiDanger,
        onError = Color.White,
        outline = Color(0x14FFFFFF),
        outlineVariant = Color(0x0AFFFFFF),
    )

/**
 * The light scheme sets its own primary, secondary and error colors instead of reusing the Yunji
 * constants.
 */
private val LightScheme =
    lightColorScheme(
        primary = Color(0xFF5B6BE8),
        onPrimary = Color.White,
        primaryContainer = Color(0xFFE4E7FF),
        onPrimaryContainer = Color(0xFF1A2350),
        secondary = Color(0xFF7B5BE0),
        background = Color(0xFFF2F3F7),
        onBackground = Color(0xFF14151A),
        surface = Color.White,
        onSurface = Color(0xFF14151A),
        surfaceVariant = Color(0xFFF7F7FA),
        onSurfaceVariant = Color(0xFF6B6E78),
        error = Color(0xFFC53030),
        onError = Color.White,
        outline = Color(0x14000000),
        outlineVariant = Color(0x0A000000),
    )

@Composable
fun YunjiTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Only the color scheme is replaced; typography and shapes keep the MaterialTheme defaults.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkScheme else LightScheme,
        content = content,
    )
}

@Composable
fun YunjiBackground(
    content: @Composable BoxScope.() -> Unit,
) {
    val isDark = isSystemInDarkTheme()
    val gradient =
        if (isDark) {
            listOf(Color(0xFF0D0F14), Color(0xFF090A0D))
        } else {
            listOf(Color(0xFFF6F6FA), Color(0xFFEDEEF4))
        }
    // The box fills all the space its parent offers, and the gradient runs top to bottom behind
    // the content.
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(gradient)),
    ) {
        content()
    }
}
