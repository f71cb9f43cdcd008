/*
 * Always returns null, so no platform text style is supplied here.
 */
package io.legado.app.ui.compose.platform

import androidx.compose.ui.text.PlatformTextStyle

fun platformTextStyleNoFontPadding(): PlatformTextStyle? {
    return null
}
