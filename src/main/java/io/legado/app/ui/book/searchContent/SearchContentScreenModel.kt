/*
 * Search inside one book: every chapter whose text is at hand (a local book's file, a web book's
 * cached chapters), after the book's replace rules, title first, as the reader lays it out.
 */
package io.legado.app.ui.book.searchContent

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.help.book.BookChapterLoader
import io.legado.app.help.book.BookHelpShared
import io.legado.app.help.book.ContentProcessorProviders
import io.legado.app.help.book.isLocal
import io.legado.app.ui.root.ScreenModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class SearchContentUiState(val query: String = "", val results: List<SearchResult> = emptyList(), val searching: Boolean = false)

/**
 * Given results are shown as they are; init searches only when results is null and the query isn't
 * blank.
 */
class SearchContentScreenModel(val book: Book, query: String, results: List<SearchResult>?) : ScreenModel {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var job: Job? = null
    val state = MutableStateFlow(SearchContentUiState(query, results.orEmpty()))

    init {
        if (results == null && query.isNotBlank()) search(query)
    }

    fun search(query: String) {
        job?.cancel()
        // A new search starts from empty results.
        state.value = SearchContentUiState(query, searching = query.isNotEmpty())
        if (query.isEmpty()) return
        job = scope.launch {
            val processor = ContentProcessorProviders.get().get(book)
            AppDbProviders.get().bookChapterDao.getChapterList(book.bookUrl).forEach { chapter ->
                val raw = if (book.isLocal) runCatching { BookChapterLoader.loadContent(book, chapter, null) }.getOrNull()
                else BookHelpShared.getContent(book, chapter)
                // The title leads the text so it can match too; chapters without content are
                // skipped.
                val text = raw?.let { processor.getContent(book, chapter, it) }?.let { it.title + "\n" + it } ?: return@forEach
                var at = text.indexOf(query)
                var n = 0
                val hits = ArrayList<SearchResult>()
                // The next search starts one char past the hit, so overlapping hits count: "aa" in
                // "aaa" is found twice.
                while (at >= 0) {
                    // Up to 20 chars each side, clamped to the text. Newlines become spaces, so
                    // the title and body read as one line.
                    val snippet = text.substring((at - 20).coerceAtLeast(0), (at + query.length + 20).coerceAtMost(text.length)).replace('\n', ' ')
                    hits += SearchResult(query, chapter.index, n++, chapter.title, snippet)
                    at = text.indexOf(query, at + 1)
                }
                ensureActive() // a search replaced by a newer one adds nothing
                // Hits are appended chapter by chapter, in the DAO's chapter order.
                if (hits.isNotEmpty()) state.update { it.copy(results = it.results + hits) }
            }
            state.update { it.copy(searching = false) }
        }
    }

    override fun onCleared() = scope.cancel()
}
