/*
 * Chapter index and chapter-relative character position of the text being spoken.
 */
package io.legado.app.ui.book.read.page.overlay

data class TTSHighlightOverlay(
    val chapterIndex: Int,
    val chapterPos: Int
)
