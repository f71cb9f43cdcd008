/*
 * The home tab's data: the user's tabs and, per section, the books of its source's explore URL
 * (an infinite-grid section loads further pages on demand). Tab and section changes announced on
 * the "homeTab" and "homeSection" buses reload what they touch.
 */
package io.legado.app.ui.main.home

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.HomeSection
import io.legado.app.data.entities.SearchBook
import io.legado.app.help.HomeTab
import io.legado.app.help.HomeTabHelpShared
import io.legado.app.help.book.BookType
import io.legado.app.help.book.addType
import io.legado.app.model.webBook.WebBook
import io.legado.app.ui.root.ScreenModel
import io.legado.app.ui.route.homeBookSource
import io.legado.app.utils.FlowBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** A change of the home tabs: [action] is add, rename, remove or reorder. */
data class HomeTabEvent(val action: String, val oldTitle: String? = null, val newTitle: String? = null)

/** A source as the section editor lists it. */
data class BookSourceLabel(val name: String, val url: String)

data class HomeSectionState(
    val books: List<SearchBook> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    val page: Int = 1,
    val hasMore: Boolean = true,
)

class HomeScreenModel : ScreenModel {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _tabs = MutableStateFlow(HomeTabHelpShared.getTabs())
    val tabs: StateFlow<List<HomeTab>> = _tabs
    private val _sections = MutableStateFlow<Map<String, HomeSectionState>>(emptyMap())
    val sections: StateFlow<Map<String, HomeSectionState>> = _sections

    init {
        scope.launch { FlowBus.with<Any>("homeTab").collect { _tabs.value = HomeTabHelpShared.getTabs() } }
        scope.launch {
            FlowBus.with<Any>("homeSection").collect { e ->
                _tabs.value = HomeTabHelpShared.getTabs()
                (e as? HomeSectionEvent)?.section?.takeIf { e.action == "update" }?.let { load(it, true) }
            }
        }
    }

    /** Loads the first page of [section] once, or again when [force]d. */
    fun load(section: HomeSection, force: Boolean = false) {
        val old = _sections.value[section.id]
        if (!force && old != null) return
        fetch(section, 1)
    }

    fun loadMore(section: HomeSection) {
        val s = _sections.value[section.id] ?: return
        if (!s.loading && s.hasMore) fetch(section, s.page + 1)
    }

    private fun fetch(section: HomeSection, page: Int) {
        _sections.update { it + (section.id to (it[section.id] ?: HomeSectionState()).copy(loading = true, error = null)) }
        scope.launch {
            val result = runCatching {
                val source = homeBookSource(section) ?: error("Source not found: ${section.sourceName}")
                WebBook.exploreBook(source, section.exploreUrl, page)
            }
            _sections.update { map ->
                val s = map[section.id] ?: HomeSectionState()
                map + (section.id to result.fold(
                    { books -> s.copy(books = if (page == 1) books else (s.books + books).distinctBy { it.bookUrl }, loading = false, page = page, hasMore = books.isNotEmpty()) },
                    { e -> s.copy(loading = false, error = e.localizedMessage ?: e.toString()) },
                ))
            }
        }
    }

    /** The shelf's copy of [book] when it is there, else a book marked as not on the shelf. */
    suspend fun bookFor(book: SearchBook): Book =
        AppDbProviders.get().bookDao.getBook(book.bookUrl) ?: book.toBook().apply { addType(BookType.notShelf) }

    override fun onCleared() = scope.cancel()
}
