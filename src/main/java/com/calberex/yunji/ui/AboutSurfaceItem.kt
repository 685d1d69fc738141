package com.calberex.yunji.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable

/**
 * Lazy-list item as a class; the LazyItemScope receiver arrives as the unused item parameter.
 */
private class AboutSurfaceItem(
    private val scheme: ColorScheme,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        SurfaceCard {
            AboutSurfaceContent(scheme)
        }
    }
}
