package io.legado.app.ui.book.read.page.provider

/**
 * Page geometry and style for [PaginationEngine], in pixels. [lineSpacingExtra] multiplies the line
 * height; [paragraphSpacing] is in tenths of the body text height; [titleMode] 1 centres titles.
 */
class PaginationConfig(
    val paddingLeft: Int,
    val paddingTop: Int,
    val visibleWidth: Int,
    val visibleHeight: Int,
    val viewWidth: Int,
    val textHeight: Float,
    val doublePage: Boolean = false,
    val titleTopSpacing: Float = 0f,
    val titleBottomSpacing: Float = 0f,
    val titleMode: Int = 0,
    val imageStyle: String? = null,
    val lineSpacingExtra: Float = 1f,
    val paragraphSpacing: Int = 0,
    val textFullJustify: Boolean = true,
    val textBottomJustify: Boolean = true,
    val endPadding: Float = 0f,
    val displayTitle: String = "",
    val chapterIndex: Int = 0,
    val chapterSize: Int = 0,
    val emptyContent: Boolean = false,
    val indentChar: String = "　",
    val cnCharWidth: Float = 0f,
    val columnFactory: ColumnFactory? = null,
)
