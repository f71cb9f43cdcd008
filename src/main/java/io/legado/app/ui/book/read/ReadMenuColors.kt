package io.legado.app.ui.book.read

import androidx.annotation.ColorInt

/** Immersive flag plus background and text colors of the read menu. */
data class ReadMenuColors(
    val immersive: Boolean,
    @ColorInt val bgColor: Int,
    @ColorInt val textColor: Int,
)
