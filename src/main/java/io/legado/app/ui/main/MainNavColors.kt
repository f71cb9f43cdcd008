/*
 * Holds the three colors used by the bottom bar and its items.
 */
package io.legado.app.ui.main

import androidx.compose.ui.graphics.Color

data class MainNavColors(
    val bar: Color,
    val item: Color,
    val accent: Color,
)
