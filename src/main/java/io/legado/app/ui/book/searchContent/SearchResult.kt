package io.legado.app.ui.book.searchContent

/**
 * One hit of a search inside a book: the [query], its chapter and its place among that chapter's hits,
 * with the chapter's title and the text around the hit for the list.
 */
data class SearchResult(
    val query: String,
    val chapterIndex: Int,
    val resultCountWithinChapter: Int,
    val chapterTitle: String = "",
    val resultText: String = "",
)
