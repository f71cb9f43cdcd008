/*
 * Half-open character range of a search match, relative to its chapter.
 */
package io.legado.app.ui.book.read.page.overlay

data class SearchHighlightOverlay(
    val chapterIndex: Int,
    val start: Int,
    val endExclusive: Int
)
