/*
 * The books of one explore URL, page by page, with the source's explore options (its exploreScreen:
 * a JSON array of {"name", "options": {text: value}, "multi"}; a name in the URL as {{name}} takes
 * the chosen value) and the pin of the entry on the discovery tab.
 */
package io.legado.app.ui.explore

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.PinnedExplore
import io.legado.app.data.entities.SearchBook
import io.legado.app.help.PinnedExploreHelp
import io.legado.app.help.book.BookType
import io.legado.app.model.webBook.ExploreOption
import io.legado.app.model.webBook.WebBook
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ExploreShowViewModelShared(private val scope: CoroutineScope) {
    /**
     * Stays null until `start` runs, and `explore` does nothing while it is null.
     */
    var bookSource: BookSource? = null
        private set
    /**
     * Set in `start` to 18 (16 or 2) for a source whose type is 4, and 0 for any other.
     */
    var exploreStyle = 0
        private set
    /**
     * Cleared when a page brings no new book or when a load fails. Only `reload` sets it again.
     */
    var hasNextPage = true
        private set
    var options: List<ExploreOption> = emptyList()
        private set
    private var title = ""
    private var exploreUrl = ""
    /**
     * The number of the next page to ask for. It starts at 1 and rises only after a successful
     * load.
     */
    private var page = 1
    /**
     * Every book loaded so far, with no `bookUrl` repeated, in the order the pages came.
     */
    private var books = emptyList<SearchBook>()
    /**
     * Keys are the name and author joined by a newline. The set is filled only while
     * `upAdapterFlow` is collected.
     */
    private var shelfKeys = emptySet<String>()
    /**
     * The running page load. `reload` cancels it, and `explore` will not start while it is active.
     */
    private var job: Job? = null
    /**
     * With a replay of 1, a collector that subscribes late still gets the latest list.
     */
    val booksFlow = MutableSharedFlow<List<SearchBook>>(1)
    /**
     * There is no replay, so an error emitted while nothing collects is not kept. The buffer of 4
     * lets emits go on without a collector ready.
     */
    val errorFlow = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val optionsReadyFlow = MutableSharedFlow<Unit>(1)
    val sourceReadyFlow = MutableSharedFlow<Unit>(1)
    /**
     * Null until `start` has read whether this URL is pinned.
     */
    val upStarFlow = MutableStateFlow<Boolean?>(null)

    /** Follows the bookshelf, so the "on shelf" marks stay current. */
    val upAdapterFlow: Flow<String> = AppDbProviders.get().bookDao.flowAll().map { list ->
        shelfKeys = list.mapTo(HashSet()) { it.name + "\n" + it.author }
        ""
    }

    /**
     * Books match by name plus author, not by URL, so a book from another source with the same
     * name and author also counts as on the shelf.
     */
    fun isInBookshelf(book: SearchBook) = book.name + "\n" + book.author in shelfKeys

    fun initData(source: BookSource, title: String, url: String) {
        scope.launch { start(source, title, url) }
    }

    /**
     * If no source has this URL, an error is emitted and nothing else is set.
     */
    fun initData(title: String, url: String, sourceUrl: String) {
        scope.launch {
            val source = AppDbProviders.get().bookSourceDao.getBookSource(sourceUrl)
                ?: return@launch errorFlow.emit("source not found: $sourceUrl")
            start(source, title, url)
        }
    }

    /**
     * The fields are set before the ready flows emit, so a listener reacting to them sees the new
     * source and options. `reload` comes last, once the options it substitutes are in place.
     */
    private suspend fun start(source: BookSource, title: String, url: String) {
        bookSource = source
        this.title = title
        exploreUrl = url
        exploreStyle = if (source.bookSourceType == 4) 16 or 2 else 0
        // Any parse failure, such as bad JSON, a missing name or "options" that is not an object,
        // leaves no options at all rather than failing the start.
        options = runCatching { parseOptions(source.exploreScreen) }.getOrDefault(emptyList())
        upStarFlow.value = PinnedExploreHelp.isPinned(source.bookSourceUrl, url)
        sourceReadyFlow.emit(Unit)
        optionsReadyFlow.emit(Unit)
        reload()
    }

    /**
     * For example, `[{"name":"sort","options":{"Hot":"hot","New":"new"},"multi":true}]` gives an
     * option "sort" with the choices ("Hot","hot") and ("New","new"), with multiple choice on.
     * Multiple choice is on only when the "multi" content is the text "true".
     */
    private fun parseOptions(json: String?): List<ExploreOption> =
        if (json.isNullOrBlank()) emptyList() else Json.parseToJsonElement(json).jsonArray.map {
            val o = it.jsonObject
            // A missing "options" is null here, and the cast then throws, which the `runCatching`
            // in `start` turns into an empty list.
            val choices = (o["options"] as JsonObject).map { (text, value) -> text to value.jsonPrimitive.content }
            ExploreOption(o["name"]!!.jsonPrimitive.content, choices, o["multi"]?.jsonPrimitive?.content == "true")
        }

    /** Back to the first page, with the options as they are now. */
    fun reload() {
        // Cancelling first is needed, because an active job would make `explore` return without
        // loading page 1.
        job?.cancel()
        page = 1
        books = emptyList()
        hasNextPage = true
        explore()
    }

    /** Loads the next page unless one is loading or the last one came back empty. */
    fun explore() {
        val source = bookSource ?: return
        // A second call while a page loads is ignored, and so is any call after the last page.
        if (job?.isActive == true || !hasNextPage) return
        // With the URL `/list?s={{sort}}` and the multiple-choice values hot and new selected, the
        // URL sent is `/list?s=hot,new`. A single-choice option with nothing chosen puts in an
        // empty string.
        var url = exploreUrl
        options.forEach { o ->
            url = url.replace("{{${o.name}}}", if (o.multiSelect) o.selectedValues.joinToString(",") else o.selectedValue.orEmpty())
        }
        job = scope.launch {
            runCatching { WebBook.exploreBook(source, url, page) }.onSuccess { list ->
                val known = books.mapTo(HashSet()) { it.bookUrl }
                val fresh = list.filter { it.bookUrl !in known }
                // A page made only of repeats also ends the paging, the same as an empty page.
                hasNextPage = fresh.isNotEmpty()
                books = books + fresh
                page++
                booksFlow.emit(books)
            }.onFailure {
                // Cancellation is rethrown, so a load cut off by `reload` neither ends the paging
                // nor shows an error.
                if (it is CancellationException) throw it
                hasNextPage = false
                errorFlow.emit(it.message ?: it.toString())
            }
        }
    }

    fun toggleFavorite() {
        val source = bookSource ?: return
        // The pin keeps the title and the URL as opened, with the `{{name}}` placeholders still in
        // it, not the option values chosen.
        val pin = PinnedExplore(source.bookSourceUrl, source.bookSourceName, title, exploreUrl)
        if (upStarFlow.value == true) PinnedExploreHelp.remove(pin) else PinnedExploreHelp.add(pin)
        // A null star counts as not pinned, so the first toggle adds the pin and sets the star to
        // true.
        upStarFlow.value = upStarFlow.value != true
    }

    /** Puts the book on the shelf with its details read from the source. */
    suspend fun addToShelf(book: SearchBook) {
        val source = bookSource ?: return
        // If the details cannot be read, the search result is stored as it is.
        val b = runCatching { WebBook.getBookInfo(source, book.toBook()) }.getOrElse { book.toBook() }
        // Only the `notShelf` bit is cleared, and the other type bits are kept.
        b.type = b.type and BookType.notShelf.inv()
        // The book is placed after every book on the shelf, at the largest order plus one.
        b.order = AppDbProviders.get().bookDao.maxOrder() + 1
        AppDbProviders.get().bookDao.insert(b)
    }
}
