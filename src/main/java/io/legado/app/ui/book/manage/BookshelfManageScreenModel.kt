/*
 * Managing the books of one shelf group: selection, delete (with local files), change source in
 * batch, cache chapters and export as EPUB. The shared part holds what the rows show live.
 */
package io.legado.app.ui.book.manage

import io.legado.app.constant.AppLog
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookSource
import io.legado.app.help.book.BookChapterLoader
import io.legado.app.help.book.BookHelpProviders
import io.legado.app.help.book.isLocal
import io.legado.app.help.toast.Toasters
import io.legado.app.model.CacheBookShared
import io.legado.app.model.webBook.WebBook
import io.legado.app.service.ExportBookEpubShared
import io.legado.app.ui.bookshelf.BookshelfViewModel
import io.legado.app.ui.root.ScreenModel
import io.legado.app.ui.route.CacheProcessJobStarter
import io.legado.app.ui.route.bookshelfSortForGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Handled by BookshelfManageScreenModel.dispatch; the delete, change-source, cache and export
 * events start work on the model's scope.
 */
sealed interface BookshelfManageUiEvent {
    data class InitGroup(val groupId: Long) : BookshelfManageUiEvent
    data class Search(val key: String) : BookshelfManageUiEvent
    data class Toggle(val bookUrl: String) : BookshelfManageUiEvent
    data class SelectAll(val all: Boolean) : BookshelfManageUiEvent
    data object InvertSelection : BookshelfManageUiEvent
    data class Delete(val books: List<Book>, val deleteFiles: Boolean) : BookshelfManageUiEvent
    data class ChangeSource(val source: BookSource) : BookshelfManageUiEvent
    data object CacheSelected : BookshelfManageUiEvent
    data class ExportEpub(val book: Book, val path: String) : BookshelfManageUiEvent
}

/**
 * A groupId of 0 or less lists every book. books holds the group's books after the search filter.
 */
data class BookshelfManageUiState(val groupId: Long = 0, val books: List<Book> = emptyList(), val search: String = "")

/**
 * State shared by the manage screen's rows. The selection is a set of book URLs; cacheLoaded is a
 * shared flow with a buffer of 16 that drops emissions when nobody collects; cacheChapters is a
 * concurrent map because loadCacheFiles fills it from a background coroutine.
 */
class BookshelfManageViewModelShared(private val scope: CoroutineScope) {
    val selection = MutableStateFlow<Set<String>>(emptySet())
    val batchChangeSourceRunning = MutableStateFlow(false)
    val batchChangeSourceText = MutableStateFlow("")
    /** Book URLs whose cached chapters were (re)counted. */
    val cacheLoaded = MutableSharedFlow<List<String>>(extraBufferCapacity = 16)
    /** Stored chapter URLs by book URL. */
    val cacheChapters = ConcurrentHashMap<String, MutableSet<String>>()

    /**
     * Counts stored chapters per book. A local book counts every chapter, and a web book counts
     * only chapters whose content getContent returns non-null. One cacheLoaded emission follows
     * after the whole batch.
     */
    fun loadCacheFiles(books: List<Book>) {
        scope.launch {
            val dao = AppDbProviders.get().bookChapterDao
            books.forEach { book ->
                val chapters = dao.getChapterList(book.bookUrl)
                val stored = if (book.isLocal) chapters else chapters.filter { BookHelpProviders.get().getContent(book, it) != null }
                // The set is a concurrent key set, so it can be updated after it is published.
                cacheChapters[book.bookUrl] = stored.mapTo(ConcurrentHashMap.newKeySet()) { it.url }
            }
            cacheLoaded.emit(books.map { it.bookUrl })
        }
    }

    /** Moves each web book to [source] when the source finds it by name (and author), keeping progress and group. */
    suspend fun changeSource(books: List<Book>, source: BookSource, delayMillis: Long = 0) {
        val db = AppDbProviders.get()
        batchChangeSourceRunning.value = true
        try {
            // Local books and books already from this source are skipped and excluded from the
            // counter. For example, with 5 selected and 2 local, the text runs "1/3 …" to "3/3 …".
            val todo = books.filter { !it.isLocal && it.origin != source.bookSourceUrl }
            todo.forEachIndexed { i, old ->
                batchChangeSourceText.value = "${i + 1}/${todo.size} ${old.name}"
                runCatching {
                    // Takes the first result with exactly the same name and, if the old author is
                    // not blank, the same author. No match throws, and the book is logged and left
                    // as it was.
                    val found = WebBook.searchBook(source, old.name).firstOrNull { it.name == old.name && (old.author.isBlank() || it.author == old.author) }
                        ?: error("not found in ${source.bookSourceName}")
                    val book = WebBook.getBookInfo(source, found.toBook())
                    val toc = WebBook.getChapterList(source, book)
                    // Keeps the old book's group, shelf order and custom cover on the new one.
                    book.group = old.group; book.order = old.order; book.customCoverUrl = old.customCoverUrl
                    // Resumes at the chapter whose title matches the old current title, or else at
                    // the old index clamped to the last chapter. Example: old index 40 and a
                    // 30-chapter list with no title match gives 29; an empty list gives 0.
                    book.durChapterIndex = toc.indexOfFirst { it.title == old.durChapterTitle }.takeIf { it >= 0 }
                        ?: old.durChapterIndex.coerceAtMost((toc.size - 1).coerceAtLeast(0))
                    book.durChapterTitle = toc.getOrNull(book.durChapterIndex)?.title
                    // Keeps the position within the chapter and the time of the old book.
                    book.durChapterPos = old.durChapterPos; book.durChapterTime = old.durChapterTime
                    // The old rows are deleted by the old URL and the new book is inserted, so a
                    // source that gives a different URL still leaves one row.
                    db.runInTransactionSuspending {
                        db.bookChapterDao.delByBook(old.bookUrl)
                        db.bookDao.delete(old)
                        db.bookDao.insert(book)
                        db.bookChapterDao.insert(*toc.toTypedArray())
                    }
                }.onFailure { AppLog.put("Change source of ${old.name}: ${it.message}", it) }
                // The pause follows every book, including failed ones and the last one.
                if (delayMillis > 0) delay(delayMillis)
            }
        } finally {
            // Runs in finally, so the progress text is cleared even on failure or cancellation.
            batchChangeSourceRunning.value = false
            batchChangeSourceText.value = ""
        }
    }

    /** Queues every chapter of the web books and starts caching. */
    suspend fun cacheBooks(books: List<Book>) {
        val db = AppDbProviders.get()
        // Local books are skipped. A book whose source is not found is logged with a toast and
        // skipped.
        books.filter { !it.isLocal }.forEach { book ->
            val source = db.bookSourceDao.getBookSource(book.origin) ?: return@forEach AppLog.put("No source for ${book.name}", toast = true)
            // Uses the stored chapter count. Only when it is 0 are the chapters fetched and
            // stored, together with the updated book. If that fetch fails, total is 0 and the
            // range passed below is 0 to -1.
            val total = db.bookChapterDao.getChapterList(book.bookUrl).size.takeIf { it > 0 } ?: runCatching {
                BookChapterLoader.fetchFromSource(book, source).also { db.bookChapterDao.insert(*it.toTypedArray()); db.bookDao.update(book) }.size
            }.onFailure { AppLog.put("Toc of ${book.name}: ${it.message}", it) }.getOrDefault(0)
            CacheBookShared.getOrCreate(source, book).addDownload(0, total - 1)
        }
        // Runs once after all books are queued, even when none were.
        CacheProcessJobStarter().run()
    }

    /**
     * Each book's chapters and row are removed in their own transaction before its cache is
     * cleared. With deleteFiles, a local book's bookUrl is used as a file path and deleted.
     * Afterwards the deleted URLs leave the selection.
     */
    suspend fun delete(books: List<Book>, deleteFiles: Boolean) {
        val db = AppDbProviders.get()
        books.forEach { book ->
            db.runInTransactionSuspending {
                db.bookChapterDao.delByBook(book.bookUrl)
                db.bookDao.delete(book)
            }
            BookHelpProviders.get().clearCache(book)
            if (deleteFiles && book.isLocal) File(book.bookUrl).delete()
        }
        selection.update { it - books.map { b -> b.bookUrl }.toSet() }
    }
}

/**
 * dispatch turns events into state updates or coroutines on scope. allBooks holds the whole sorted
 * group, and publish derives the shown list from it.
 */
class BookshelfManageScreenModel : ScreenModel {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val manageVm = BookshelfManageViewModelShared(scope)
    private val _state = MutableStateFlow(BookshelfManageUiState())
    val state: StateFlow<BookshelfManageUiState> = _state
    private var allBooks = emptyList<Book>()
    /**
     * Kept so that a new InitGroup cancels the previous group's collector before starting another.
     */
    private var groupJob: Job? = null
    /**
     * In seconds; ChangeSource multiplies it by 1000.
     */
    var changeSourceDelay = 0

    /** The books shown: the group's, filtered by the search. */
    val shown get() = _state.value.books

    /**
     * A blank search shows every book; otherwise a book matches when its name or author contains
     * the key, ignoring case.
     */
    private fun publish() = _state.update { s ->
        s.copy(books = allBooks.filter { s.search.isBlank() || it.name.contains(s.search, true) || it.author.contains(s.search, true) })
    }

    /**
     * Only selected books that pass the current search count, so selected books hidden by the
     * search are left out of batch actions.
     */
    private fun selectedBooks() = shown.filter { it.bookUrl in manageVm.selection.value }

    fun dispatch(event: BookshelfManageUiEvent) {
        when (event) {
            is BookshelfManageUiEvent.InitGroup -> {
                _state.update { it.copy(groupId = event.groupId) }
                groupJob?.cancel()
                groupJob = scope.launch {
                    // Each database emission re-sorts the group, drops selected URLs that are no
                    // longer in it, and republishes the filtered list.
                    val dao = AppDbProviders.get().bookDao
                    (if (event.groupId > 0) dao.flowByGroup(event.groupId) else dao.flowAll()).collect { books ->
                        allBooks = BookshelfViewModel.sortBooks(books, bookshelfSortForGroup(event.groupId))
                        manageVm.selection.update { sel -> sel.filterTo(HashSet()) { u -> allBooks.any { it.bookUrl == u } } }
                        publish()
                    }
                }
            }
            is BookshelfManageUiEvent.Search -> { _state.update { it.copy(search = event.key) }; publish() }
            is BookshelfManageUiEvent.Toggle -> manageVm.selection.update { if (event.bookUrl in it) it - event.bookUrl else it + event.bookUrl }
            is BookshelfManageUiEvent.SelectAll -> manageVm.selection.value = if (event.all) shown.mapTo(HashSet()) { it.bookUrl } else emptySet()
            // Inverts among the shown books only, so selected books hidden by the search drop out
            // of the selection.
            BookshelfManageUiEvent.InvertSelection -> manageVm.selection.update { sel -> shown.map { it.bookUrl }.filterTo(HashSet()) { it !in sel } }
            is BookshelfManageUiEvent.Delete -> scope.launch { manageVm.delete(event.books, event.deleteFiles) }
            is BookshelfManageUiEvent.ChangeSource -> scope.launch { manageVm.changeSource(selectedBooks(), event.source, changeSourceDelay * 1000L) }
            BookshelfManageUiEvent.CacheSelected -> scope.launch { manageVm.cacheBooks(selectedBooks()) }
            is BookshelfManageUiEvent.ExportEpub -> scope.launch {
                // An export failure is logged with a toast; success shows the target path.
                runCatching { ExportBookEpubShared().export(event.book, event.path) }
                    .onSuccess { Toasters.get().toast("Exported to ${event.path}") }
                    .onFailure { AppLog.put("Export of ${event.book.name} failed: ${it.message}", it, toast = true) }
            }
        }
    }

    override fun onCleared() = scope.cancel()
}
