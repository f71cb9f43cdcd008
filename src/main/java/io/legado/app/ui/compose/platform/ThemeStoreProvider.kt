/*
 * Abstracts the theme values the compose UI reads: colors and a background image.
 */
package io.legado.app.ui.compose.platform

import androidx.compose.ui.graphics.Color

/**
 * 提供主题存储值的抽象。
 */
interface ThemeStoreProvider {
    val accentColor: Color
    val backgroundColor: Color
    val bottomBackground: Color
    val statusBarColor: Color
    val navigationBarColor: Color
    val bgImagePath: String
    /**
     * Defaults to 0 unless an implementer overrides it.
     */
    val bgImageBlur: Int get() = 0
}
