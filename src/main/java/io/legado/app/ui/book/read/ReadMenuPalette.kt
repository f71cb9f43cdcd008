package io.legado.app.ui.book.read

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** Colors used by the read menu. */
@Immutable
data class ReadMenuPalette(
    val surface: Color,
    val onSurface: Color,
    val topSurface: Color,
    val secondaryText: Color,
)
