/*
 * Change source: searches the enabled sources (of the chosen group) for the book's name, keeps the
 * hits of the same name (and author, when checked), optionally reads their info and toc, and
 * lists them by score, then source order.
 */
package io.legado.app.ui.book.changesource

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.SearchBook
import io.legado.app.help.book.BookChapterLoader
import io.legado.app.model.webBook.WebBook
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.util.concurrent.atomic.AtomicInteger

/**
 * `found` is the master list of hits. `searchDataFlow` is its filtered and sorted copy, rebuilt by
 * `startRefreshList`. Call `onCleared` to stop all work.
 */
class ChangeBookSourceViewModelShared(val oldBook: Book) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * This getter reads the settings again on each access. `search` and `startRefreshList` take
     * one snapshot per call.
     */
    private val platform get() = ChangeBookSourcePlatformProviders.get()
    private val dao get() = AppDbProviders.get().bookSourceDao
    /**
     * Search coroutines on the Default dispatcher write this list concurrently, so every access
     * locks on it.
     */
    private val found = ArrayList<SearchBook>()
    /**
     * This is replaced at each search start. Before the first search, `getTotalSourceCount`
     * returns 0.
     */
    private var sources = emptyList<BookSource>()
    private var screenKey = ""
    private var job: Job? = null
    val searchDataFlow = MutableStateFlow<List<SearchBook>>(emptyList())
    val searchStateFlow = MutableStateFlow(false)
    /**
     * It replays one value, so a late collector still sees the last pair of (sources finished,
     * source name).
     */
    val progressFlow = MutableSharedFlow<Pair<Int, String>>(1)
    val groupsFlow: Flow<List<String>> = dao.flowGroups()

    fun getTotalSourceCount() = sources.size

    /** Clears the results; true when there is anything to search. */
    fun refresh(): Boolean {
        synchronized(found) { found.clear() }
        searchDataFlow.value = emptyList()
        return oldBook.name.isNotBlank()
    }

    fun startSearch() {
        // The previous run is cancelled before the new one is launched.
        job?.cancel()
        job = scope.launch {
            val group = platform.searchGroup
            // A source's group string is split on commas and semicolons, and each part is trimmed
            // and compared exactly. With the group "B", the string "A; B,C" matches and "Bx" does
            // not. An empty group matches every source.
            sources = dao.all().filter { s ->
                s.enabled && !s.searchUrl.isNullOrBlank() &&
                    (group.isEmpty() || s.bookSourceGroup.orEmpty().split(',', ';').any { it.trim() == group })
            }
            searchStateFlow.value = true
            val permits = Semaphore(platform.threadCount)
            val done = AtomicInteger(0)
            sources.map { source ->
                launch {
                    // A failing source is swallowed here and still counts toward progress.
                    permits.withPermit { runCatching { search(source) } }
                    // `runCatching` also swallows cancellation. This line rethrows it, so a
                    // stopped search emits no more progress.
                    ensureActive()
                    // With 10 sources, the third source to finish emits (3, its name).
                    progressFlow.emit(done.incrementAndGet() to source.bookSourceName)
                }
            }.forEach { it.join() }
            searchStateFlow.value = false
        }
    }

    private suspend fun search(source: BookSource) {
        val p = platform
        WebBook.searchBook(source, oldBook.name)
            .filter { it.name == oldBook.name && (!p.changeSourceCheckAuthor || it.author.contains(oldBook.author)) }
            .forEach { sb ->
                if (p.changeSourceLoadInfo || p.changeSourceLoadToc || p.changeSourceLoadWordCount) runCatching {
                    // Info is loaded only when one of the three switches is on. If the load fails,
                    // the hit keeps its search data.
                    val book = WebBook.getBookInfo(source, sb.toBook())
                    sb.wordCount = book.wordCount
                    sb.latestChapterTitle = book.latestChapterTitle
                    sb.tocUrl = book.tocUrl
                    // When the table of contents is loaded, its last chapter replaces the
                    // latest-chapter title, or sets it to null if the list is empty.
                    if (p.changeSourceLoadToc) sb.latestChapterTitle = WebBook.getChapterList(source, book).lastOrNull()?.title
                }
                // An earlier hit with the same book URL is replaced, so results found again never
                // duplicate.
                synchronized(found) { found.removeAll { it.bookUrl == sb.bookUrl }; found += sb }
                // The list is rebuilt after each hit, so results show up as they arrive.
                startRefreshList()
            }
    }

    fun stopSearch() {
        job?.cancel()
        searchStateFlow.value = false
    }

    fun screen(key: String?) {
        // A null key clears the filter.
        screenKey = key.orEmpty()
        startRefreshList()
    }

    /** Lists the results again, as filtered, sorted and scored now. */
    fun startRefreshList() {
        val p = platform
        // The list is copied under the lock, then filtered and sorted outside it.
        val list = synchronized(found) { found.toList() }
        // The filter is a case-sensitive substring match on the source name or the latest-chapter
        // title. Rows sort by book score (highest first), then source score (highest first), then
        // source order (lowest first).
        searchDataFlow.value = list.filter { screenKey.isEmpty() || it.originName.contains(screenKey) || it.latestChapterTitle.orEmpty().contains(screenKey) }
            .sortedWith(compareByDescending<SearchBook> { p.getBookScore(it.origin, it.name, it.author) }
                .thenByDescending { p.getSourceScore(it.origin) }.thenBy { it.originOrder })
    }

    /**
     * The source is looked up by origin and the block runs only if it exists. With `drop`, every
     * hit from that origin is removed even when the lookup fails.
     */
    private fun editSource(sb: SearchBook, drop: Boolean = false, block: suspend (BookSource) -> Unit) = scope.launch {
        dao.getBookSource(sb.origin)?.let { block(it) }
        if (drop) synchronized(found) { found.removeAll { it.origin == sb.origin } }
        startRefreshList()
    }

    /**
     * This sets the order to one past the current extreme, for example a minimum of 0 gives -1. It
     * also changes the hit itself, so the list re-sorts without a new search.
     */
    fun topSource(sb: SearchBook) = editSource(sb) { sb.originOrder = dao.minOrder() - 1; it.customOrder = sb.originOrder; dao.update(it) }
    fun bottomSource(sb: SearchBook) = editSource(sb) { sb.originOrder = dao.maxOrder() + 1; it.customOrder = sb.originOrder; dao.update(it) }
    fun disableSource(sb: SearchBook) = editSource(sb, true) { it.enabled = false; dao.update(it) }
    fun deleteSource(sb: SearchBook) = editSource(sb, true) { dao.delete(it) }

    fun getScore(sb: SearchBook) = platform.getBookScore(sb.origin, sb.name, sb.author)

    fun setScore(sb: SearchBook, score: Int) {
        platform.setBookScore(sb.origin, sb.name, sb.author, score)
        startRefreshList()
    }

    /** The picked result as a book with its details, its source and its table of contents. */
    suspend fun loadBook(sb: SearchBook): Triple<BookSource, Book, List<BookChapter>> {
        // If the source is gone, this throws `IllegalStateException`.
        val source = dao.getBookSource(sb.origin) ?: error("source not found: ${sb.origin}")
        val book = WebBook.getBookInfo(source, sb.toBook())
        val toc = BookChapterLoader.fetchFromSource(book, source)
        return Triple(source, book, toc)
    }

    fun onCleared() = scope.cancel()
}
