/*
 * Projects reader overlays onto a single page. A TTS position becomes the range of line indices
 * covering the paragraph being read. A search match becomes an overlap test against a character
 * range. Both return nothing for other chapters.
 */
package io.legado.app.ui.book.read.page.overlay

import io.legado.app.ui.book.read.page.entities.TextPage

object PageOverlayProjector {

    fun projectTTS(
        textPage: TextPage,
        highlight: TTSHighlightOverlay
    ): IntRange {
        if (textPage.chapterIndex != highlight.chapterIndex) {
            return IntRange.EMPTY
        }
        val lines = textPage.lines
        val firstLine = lines.firstOrNull() ?: return IntRange.EMPTY
        // pageStart is the chapter offset of page position 0. For example, if the first line has
        // chapterPosition 1200 and pagePosition 0, then chapterPos 1250 maps to page position 50.
        val pageStart = firstLine.chapterPosition - firstLine.pagePosition
        val pagePos = highlight.chapterPos - pageStart
        if (pagePos < 0) {
            return IntRange.EMPTY
        }

        var foundLine = -1
        for (i in lines.indices) {
            val line = lines[i]
            // A line ends where the next line starts, and the last line counts one extra character
            // for a paragraph break.
            val end = lines.getOrNull(i + 1)?.pagePosition
                ?: (line.pagePosition + line.charSize + if (line.isParagraphEnd) 1 else 0)
            if (pagePos < end) {
                foundLine = i
                break
            }
        }
        if (foundLine < 0) {
            return IntRange.EMPTY
        }

        // The range widens to the whole paragraph: back to just after the previous paragraph end,
        // and forward to the next paragraph end or the last line.
        var startLine = foundLine
        for (i in foundLine - 1 downTo 0) {
            if (lines[i].isParagraphEnd) break
            startLine = i
        }
        var endLine = foundLine
        for (i in foundLine until lines.size) {
            endLine = i
            if (lines[i].isParagraphEnd) break
        }
        return startLine..endLine
    }

    fun isSearchRangeHit(
        textPage: TextPage,
        highlight: SearchHighlightOverlay,
        start: Int,
        endExclusive: Int
    ): Boolean {
        // Half-open ranges overlap when each starts before the other ends, and an empty queried
        // range never hits.
        return textPage.chapterIndex == highlight.chapterIndex &&
            start < endExclusive &&
            start < highlight.endExclusive &&
            endExclusive > highlight.start
    }
}
