/*
 * Searching the enabled sources of a scope at once (the setting threadCount at a time); results of
 * one book (name and author) from several sources merge into one row.
 */
package io.legado.app.ui.book.search

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.BookSourcePart
import io.legado.app.data.entities.SearchBook
import io.legado.app.help.config.AppConfigProviders
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.model.webBook.WebBook
import io.legado.app.ui.root.ScreenModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** "" all enabled sources; "a,b" the groups a and b; "name::url" one source. */
class SearchScope(private val scope: String) {
    constructor(groups: List<String>) : this(groups.joinToString(","))
    /**
     * Removing "::" from the name makes the first "::" the separator, so substringAfter in sources
     * yields the URL.
     */
    constructor(source: BookSourcePart) : this("${source.bookSourceName.replace("::", "")}::${source.bookSourceUrl}")

    val display: String get() = if (scope.isEmpty()) "All sources" else scope.substringBefore("::")

    suspend fun sources(): List<BookSource> {
        // Only enabled sources with a search URL are searched, whatever the scope.
        val all = AppDbProviders.get().bookSourceDao.all().filter { it.enabled && !it.searchUrl.isNullOrBlank() }
        if (scope.isEmpty()) return all
        if ("::" in scope) return all.filter { it.bookSourceUrl == scope.substringAfter("::") }
        val groups = scope.split(',').toSet()
        // A source's group text splits on commas and semicolons and is trimmed: scope "a,b"
        // matches the group "b; c".
        return all.filter { s -> s.bookSourceGroup.orEmpty().split(',', ';').any { it.trim() in groups } }
    }

    override fun toString() = scope
}

/** One row: the first result of a book and how many sources found it. */
data class SearchItem(val book: SearchBook, val sourceCount: Int)

data class SearchUiState(
    val key: String = "",
    val items: List<SearchItem> = emptyList(),
    val searching: Boolean = false,
    val progress: String = "",
    val scope: SearchScope = SearchScope(""),
    val precise: Boolean = false,
)

class SearchScreenModel : ScreenModel {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val prefs get() = PreferenceProviders.get()
    /**
     * Scope and precise mode are restored from preferences.
     */
    private val _state = MutableStateFlow(SearchUiState(scope = SearchScope(prefs.getString("searchScope")), precise = prefs.getBoolean("precisionSearch")))
    val state: StateFlow<SearchUiState> = _state
    private var job: Job? = null

    fun setScope(s: SearchScope) {
        prefs.putString("searchScope", s.toString())
        _state.update { it.copy(scope = s) }
    }

    fun setPrecise(precise: Boolean) {
        prefs.putBoolean("precisionSearch", precise)
        _state.update { it.copy(precise = precise) }
    }

    fun stop() {
        job?.cancel()
        _state.update { it.copy(searching = false) }
    }

    /**
     * Each search cancels the running one and clears the results; an empty key stops there.
     */
    fun search(key: String) {
        job?.cancel()
        val k = key.trim()
        _state.update { it.copy(key = k, items = emptyList(), progress = "") }
        if (k.isEmpty()) return
        // Read once, so switching precise mode mid-search changes nothing until the next search.
        val precise = _state.value.precise
        job = scope.launch {
            _state.update { it.copy(searching = true) }
            val sources = _state.value.scope.sources()
            _state.update { it.copy(progress = "0/${sources.size}") }
            // At most threadCount sources are queried at a time; the rest wait for a permit.
            val permits = Semaphore(AppConfigProviders.get().threadCount)
            val merged = LinkedHashMap<String, SearchItem>()
            var done = 0
            sources.map { source ->
                launch {
                    // A failing source counts as finding nothing and still moves the progress on.
                    val found = permits.withPermit { runCatching { WebBook.searchBook(source, k) }.getOrDefault(emptyList()) }
                    // A replaced or stopped search merges nothing more.
                    ensureActive()
                    // Children run in parallel on Default, so merging and counting are serialized
                    // here.
                    synchronized(merged) {
                        found.filter { !precise || it.name.contains(k) || it.author.contains(k) }.forEach { b ->
                            val id = b.name + "\n" + b.author
                            // The first result of a name and author pair is kept, and later
                            // sources only add to its count.
                            merged[id] = merged[id]?.let { it.copy(sourceCount = it.sourceCount + 1) } ?: SearchItem(b, 1)
                        }
                        done++
                        val items = merged.values.sortedWith(compareBy<SearchItem> { if (it.book.name == k || it.book.author == k) 0 else 1 }
                            .thenByDescending { it.sourceCount })
                        _state.update { it.copy(items = items, progress = "$done/${sources.size}") }
                    }
                }
            }.forEach { it.join() }
            _state.update { it.copy(searching = false) }
        }
    }

    override fun onCleared() = scope.cancel()
}
