/*
 * Derives menu colors from the current read style, turning theme colors off with zero colors
 * whenever the background type is anything but 0.
 */
package io.legado.app.ui.book.read

import io.legado.app.help.config.ReadStyleConfig

fun createReadMenuColors(
    config: ReadStyleConfig,
    fallbackBgColor: Int,
): ReadMenuColors {
    if (config.curBgType() != 0) {
        return ReadMenuColors(immersive = false, bgColor = 0, textColor = 0)
    }
    return ReadMenuColors(
        immersive = true,
        bgColor = config.curBgColor().takeIf { it != 0 } ?: fallbackBgColor,
        textColor = config.curTextColor(),
    )
}

fun hasBgImageByPath(bgImagePath: String?): Boolean {
    return !bgImagePath.isNullOrBlank()
}
