/*
 * The page geometry and text style the reader lays chapters out with, built from the measured text
 * area and the reading style (dp and sp turned into pixels).
 */
package io.legado.app.ui.route

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.help.config.AppConfigProviders
import io.legado.app.help.config.ReadBookConfigShared
import io.legado.app.ui.root.PlatformCapabilityProviders

data class TextLayoutConfig(
    val viewWidth: Int = 0,
    val viewHeight: Int = 0,
    val paddingLeft: Int = 0,
    val paddingTop: Int = 0,
    val paddingRight: Int = 0,
    val paddingBottom: Int = 0,
    val textSizePx: Float = 0f,
    val titleSizePx: Float = 0f,
    val letterSpacingPx: Float = 0f,
    val textFontPath: String = "",
    val contentWeight: Int = 400,
    val titleWeight: Int = 700,
    val lineSpacingExtra: Float = 1f,
    val paragraphSpacing: Int = 0,
    val titleMode: Int = 0,
    val titleTopSpacing: Int = 0,
    val titleBottomSpacing: Int = 0,
    val paragraphIndent: String = "",
    val textFullJustify: Boolean = true,
    val textBottomJustify: Boolean = true,
    val doublePage: Boolean = false,
) {
    /** Width of one column of text (half the view in double-page mode). */
    val visibleWidth: Int get() = (if (doublePage) viewWidth / 2 else viewWidth) - paddingLeft - paddingRight
    val visibleHeight: Int get() = viewHeight - paddingTop - paddingBottom
}

/**
 * Double page follows doublePageHorizontal: "1" always, "2" when wider than tall, "3" also on
 * tablets; "2" and "3" never while scrolling (page animation 3).
 */
fun buildReaderLayoutConfig(
    textArea: IntSize,
    density: Density,
    readBookConfig: ReadBookConfigShared,
    pageAnim: Int,
): TextLayoutConfig = with(density) {
    val c = readBookConfig
    val w = textArea.width
    val h = textArea.height
    val textSize = c.textSize.sp.toPx()
    val doublePage = when (AppConfigProviders.get().doublePageHorizontal) {
        "1" -> true
        "2" -> w > h && pageAnim != 3
        "3" -> (w > h || PlatformCapabilityProviders.get().isTablet) && pageAnim != 3
        else -> false
    }
    TextLayoutConfig(
        viewWidth = w, viewHeight = h,
        paddingLeft = c.paddingLeft.dp.roundToPx(), paddingTop = c.paddingTop.dp.roundToPx(),
        paddingRight = c.paddingRight.dp.roundToPx(), paddingBottom = c.paddingBottom.dp.roundToPx(),
        textSizePx = textSize, titleSizePx = (c.textSize + c.titleSize + 2).sp.toPx(),
        letterSpacingPx = c.letterSpacing * textSize, textFontPath = c.textFont,
        contentWeight = when (c.textBold) { 1 -> 700; 2 -> 300; else -> 400 },
        titleWeight = if (c.textBold == 2) 400 else 700,
        lineSpacingExtra = c.lineSpacingExtra / 10f, paragraphSpacing = c.paragraphSpacing,
        titleMode = c.titleMode, titleTopSpacing = c.titleTopSpacing.dp.roundToPx(),
        titleBottomSpacing = c.titleBottomSpacing.dp.roundToPx(), paragraphIndent = c.paragraphIndent,
        textFullJustify = c.textFullJustify, textBottomJustify = c.textBottomJustify, doublePage = doublePage,
    )
}
