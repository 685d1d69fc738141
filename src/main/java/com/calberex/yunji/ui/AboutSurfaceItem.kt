/*
 * Shows the about card as one lazy-list item: a SurfaceCard wrapping AboutCardContent, which gets
 * the ColorScheme kept from construction.
 */
package com.calberex.yunji.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable

internal class AboutSurfaceItem(
    private val scheme: ColorScheme,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        SurfaceCard {
            AboutCardContent(scheme)
        }
    }
}
