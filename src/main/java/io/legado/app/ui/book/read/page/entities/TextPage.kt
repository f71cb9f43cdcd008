package io.legado.app.ui.book.read.page.entities

import kotlin.math.ceil

/**
 * One page of a chapter: its [lines] and the page [text] they were cut from. In double-page mode
 * the first [leftLineSize] lines are on the left half. A message page ([isMsgPage]) shows a
 * loading or error text instead of content.
 */
class TextPage(
    var text: String = "",
    var title: String = "",
    var chapterSize: Int = 0,
    var chapterIndex: Int = 0,
) {
    var index: Int = 0
    val lines = ArrayList<TextLine>()
    var doublePage: Boolean = false
    var paddingTop: Int = 0
    var textBottomJustify: Boolean = true
    var visibleHeight: Int = 0
    var visibleBottom: Int = 0
    var contentPaintTextHeight: Float = 0f
    var lineSpacingExtra: Float = 1f
    var leftLineSize: Int = 0
    var height: Float = 0f
    /** Height that drawing needs, down to the bottom of the last line. */
    var renderHeight: Int = 0
    var isMsgPage: Boolean = false

    val lineSize: Int get() = lines.size

    fun getLine(index: Int): TextLine = lines[index]

    fun addLine(line: TextLine) {
        line.textPage = this
        lines.add(line)
    }

    /** With bottom justification, spreads the space left under a full page between its lines. */
    fun upLinesPosition() {
        if (!textBottomJustify || lines.isEmpty()) return
        justifyBottom(0, leftLineSize)
        if (doublePage) justifyBottom(leftLineSize, lineSize)
    }

    private fun justifyBottom(from: Int, to: Int) {
        if (to - from < 2) return
        val gap = visibleBottom - lines[to - 1].lineBottom
        // A page that ends more than a line above the bottom is not full (chapter end): left as is.
        if (gap <= 0f || gap >= contentPaintTextHeight * lineSpacingExtra) return
        val step = gap / (to - from - 1)
        for (i in from + 1 until to) {
            val line = lines[i]
            val dy = step * (i - from)
            line.lineTop += dy
            line.lineBase += dy
            line.lineBottom += dy
        }
    }

    fun upRenderHeight() {
        renderHeight = ceil(lines.maxOf { it.lineBottom }).toInt()
    }
}
