/*
 * Holds an anchor rectangle together with the menu entries shown for it.
 */
package io.legado.app.ui.compose.theme

import androidx.compose.ui.geometry.Rect

internal class AppTextMenuContent(
    val anchor: Rect,
    val entries: List<AppTextMenuEntry>
)
