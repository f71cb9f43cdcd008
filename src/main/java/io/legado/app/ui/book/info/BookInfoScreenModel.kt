/*
 * Book info: the book shown, whether it is on the shelf, its group, word count and table of contents,
 * refreshed from its source (or its file) on request.
 */
package io.legado.app.ui.book.info

import androidx.compose.runtime.mutableStateOf
import io.legado.app.constant.AppLog
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.BookSource
import io.legado.app.help.book.BookChapterLoader
import io.legado.app.help.book.isLocal
import io.legado.app.help.config.AppConfigProviders
import io.legado.app.model.webBook.WebBook
import io.legado.app.ui.root.ScreenModel
import io.legado.app.ui.route.upsertBook
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Each event is folded by dispatch into a copy of the state. ShowBook and BumpBookTick also
 * advance bookTick, so anything keyed on that counter redraws even when the Book object stays the
 * same.
 */
sealed interface BookInfoUiEvent {
    data class ShowBook(val book: Book, val lastedTitle: String) : BookInfoUiEvent
    data class UpdateBookshelf(val inBookshelf: Boolean) : BookInfoUiEvent
    data class UpdateGroup(val groupName: String) : BookInfoUiEvent
    data class UpdateWordCount(val wordCountText: String?) : BookInfoUiEvent
    /** A null [lastedTitle] or [groupName] leaves it as it is. */
    data class UpdateToc(val durChapterTitle: String, val lastedTitle: String? = null, val groupName: String? = null) : BookInfoUiEvent
    data object BumpCoverTick : BookInfoUiEvent
    data object BumpBookTick : BookInfoUiEvent
}

/**
 * Built by menuStateOf from the book's canUpdate and isLocal; the defaults apply only when it is
 * constructed directly.
 */
data class BookInfoMenuState(val canUpdate: Boolean = true, val isLocal: Boolean = false)

interface BookInfoActions {
    fun onRefresh()
}

/**
 * All state lives in one MutableStateFlow, which dispatch changes. refresh, loadToc and
 * toggleShelf are suspend functions that run on the caller's coroutine, not on scope; onCleared
 * cancels scope when the screen goes away.
 */
class BookInfoScreenModel(book: Book) : ScreenModel {
    /**
     * SupervisorJob keeps one failed child from cancelling the other coroutines started here.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /** The book's source, once looked up by the boot. */
    val bookSource = mutableStateOf<BookSource?>(null)
    var bootStarted = false
    /**
     * loadToc may write this list on a background thread while getLoadedChapterList and
     * toggleShelf read it. Volatile makes the newly assigned list visible to those readers.
     */
    @Volatile
    internal var chapters = emptyList<BookChapter>()
    /**
     * Starts from the given book. The latest title and word count go through the same helpers that
     * dispatch uses, and the e-ink flag is read once from the app config.
     */
    private val _state = MutableStateFlow(
        BookInfoUiState(
            book, 0, 0, false, false, "", null, lastedTitleOf(book), wordCountTextOf(book), false, false, false,
            AppConfigProviders.get().isEInkMode, menuStateOf(book),
        )
    )
    val state: StateFlow<BookInfoUiState> = _state

    private fun menuStateOf(b: Book) = BookInfoMenuState(b.canUpdate, b.isLocal)

    /**
     * MutableStateFlow.update may run the block more than once under contention, so each branch
     * only builds a copy and has no side effects. UpdateToc also clears refreshing, so both the
     * success and the failure path of loadToc end the refresh.
     */
    fun dispatch(event: BookInfoUiEvent) = _state.update { s ->
        when (event) {
            is BookInfoUiEvent.ShowBook -> s.copy(
                book = event.book, lastedTitle = event.lastedTitle, wordCountText = wordCountTextOf(event.book),
                bookTick = s.bookTick + 1, menuState = menuStateOf(event.book),
            )
            is BookInfoUiEvent.UpdateBookshelf -> s.copy(inBookshelf = event.inBookshelf)
            is BookInfoUiEvent.UpdateGroup -> s.copy(groupName = event.groupName)
            is BookInfoUiEvent.UpdateWordCount -> s.copy(wordCountText = event.wordCountText)
            is BookInfoUiEvent.UpdateToc -> s.copy(
                tocText = event.durChapterTitle, lastedTitle = event.lastedTitle ?: s.lastedTitle,
                groupName = event.groupName ?: s.groupName, refreshing = false,
            )
            BookInfoUiEvent.BumpCoverTick -> s.copy(coverTick = s.coverTick + 1)
            // Recomputes the menu state from the current book, so fields changed on that same Book
            // object in place show up. With no book, the old menu state stays.
            BookInfoUiEvent.BumpBookTick -> s.copy(bookTick = s.bookTick + 1, menuState = s.book?.let(::menuStateOf) ?: s.menuState)
        }
    }

    fun lastedTitleOf(book: Book): String = book.latestChapterTitle.orEmpty()

    /**
     * A null or blank word count becomes null, so "  " and null show the same way.
     */
    fun wordCountTextOf(book: Book): String? = book.wordCount?.takeIf { it.isNotBlank() }

    fun getLoadedChapterList(): List<BookChapter> = chapters

    /** Reads the book's details again from its source, then its table of contents. */
    suspend fun refresh(
        book: Book,
        bookSource: BookSource?,
        errorLoadTocLabel: String,
        inBookshelf: Boolean = state.value.inBookshelf,
        isSearchBook: Boolean = false,
    ) {
        // Only UpdateToc clears this flag, and loadToc at the end of this method always dispatches
        // it.
        _state.update { it.copy(refreshing = true) }
        // Local books and books without a source skip the details fetch and go straight to the
        // table of contents.
        if (!book.isLocal && bookSource != null) {
            // The fetched details may rename the book only when it is not on the shelf. A failure
            // is logged and the current book stays shown.
            runCatching { WebBook.getBookInfo(bookSource, book, canReName = !inBookshelf) }
                .onSuccess {
                    // A shelf book is stored before the new details are shown.
                    if (inBookshelf) AppDbProviders.get().bookDao.update(it)
                    dispatch(BookInfoUiEvent.ShowBook(it, lastedTitleOf(it)))
                }.onFailure { AppLog.put("${book.name}: ${it.message}", it, true) }
        }
        // Runs whether the details fetch succeeded, failed or was skipped, and it is passed the
        // book given to refresh.
        loadToc(book, bookSource, errorLoadTocLabel)
    }

    /** Loads the table of contents; a shelf book keeps it in the database. */
    suspend fun loadToc(book: Book, bookSource: BookSource?, errorLoadTocLabel: String) {
        _state.update { it.copy(refreshing = true) }
        // On failure the table-of-contents text becomes errorLoadTocLabel, and the latest title
        // and group keep their values.
        runCatching { BookChapterLoader.fetchFromSource(book, bookSource) }.onSuccess { list ->
            chapters = list
            book.totalChapterNum = list.size
            list.lastOrNull()?.let { book.latestChapterTitle = it.title }
            // Clamps the reading position to the new list. For example, index 15 with 10 chapters
            // becomes 9, and an empty list gives coerceIn(0, 0), so 0.
            book.durChapterIndex = book.durChapterIndex.coerceIn(0, (list.size - 1).coerceAtLeast(0))
            // When the list has no chapter at that index (only when it is empty), the old title is
            // kept.
            book.durChapterTitle = list.getOrNull(book.durChapterIndex)?.title ?: book.durChapterTitle
            // Reads inBookshelf from the state, not the flag passed to refresh.
            if (state.value.inBookshelf) {
                val db = AppDbProviders.get()
                // The delete, the inserts and the book update commit together, so the stored
                // chapters are replaced as a whole.
                db.runInTransactionSuspending {
                    db.bookChapterDao.delByBook(book.bookUrl)
                    db.bookChapterDao.insert(*list.toTypedArray())
                    db.bookDao.update(book)
                }
            }
            dispatch(BookInfoUiEvent.UpdateToc(book.durChapterTitle.orEmpty(), lastedTitleOf(book)))
        }.onFailure {
            AppLog.put("${book.name}: ${it.message}", it)
            dispatch(BookInfoUiEvent.UpdateToc(errorLoadTocLabel))
        }
    }

    /** Takes the book off the shelf, or puts it (with its loaded chapters) on. */
    suspend fun toggleShelf() {
        // With no book in the state there is nothing to add or remove.
        val b = state.value.book ?: return
        val db = AppDbProviders.get()
        // Removal deletes the book's chapters and the book in one transaction.
        if (state.value.inBookshelf) db.runInTransactionSuspending {
            db.bookChapterDao.delByBook(b.bookUrl)
            db.bookDao.delete(b)
        } else {
            // Puts the book after every other one: its order is one more than the highest stored
            // order.
            b.order = db.bookDao.maxOrder() + 1
            upsertBook(b)
            // Stores the chapters from the last successful loadToc; if none were loaded, the array
            // is empty.
            db.bookChapterDao.insert(*chapters.toTypedArray())
        }
        // Flips inBookshelf only after the database writes above have finished.
        dispatch(BookInfoUiEvent.UpdateBookshelf(!state.value.inBookshelf))
    }

    override fun onCleared() = scope.cancel()
}
