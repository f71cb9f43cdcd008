package io.legado.app.ui.book.searchContent

/** One hit of a search inside a book: the [query], its chapter and its place among that chapter's hits. */
data class SearchResult(
    val query: String,
    val chapterIndex: Int,
    val resultCountWithinChapter: Int,
)
