/*
 * The book source list: every source from the database, filtered by the search words (see
 * SourceFilterMapper), sorted, and changed in place (enable, explore, groups, order, delete);
 * the source check runs through CheckSourceShared.
 */
package io.legado.app.ui.book.source.manage

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.BookSourcePart
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.model.CheckSourceShared
import io.legado.app.model.CheckSourceShared.groupsOf
import io.legado.app.ui.book.source.BookSourceListState
import io.legado.app.ui.book.source.BookSourceSort
import io.legado.app.ui.book.source.SourceFilter
import io.legado.app.ui.root.ScreenModel
import io.legado.app.ui.root.pushExportDispatch
import io.legado.app.utils.toJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.net.URI

/**
 * Each event is handled in dispatch: Search, Sort and GroupByDomain change the state and rebuild
 * the shown list at once, while the edits go to the database and only show up when its flow emits
 * again.
 */
sealed interface BookSourceUiEvent {
    data class Search(val key: String) : BookSourceUiEvent
    data class Sort(val sort: BookSourceSort, val ascending: Boolean) : BookSourceUiEvent
    data class GroupByDomain(val on: Boolean) : BookSourceUiEvent
    data class Select(val url: String, val checked: Boolean) : BookSourceUiEvent
    data class SelectAll(val all: Boolean) : BookSourceUiEvent
    data object InvertSelection : BookSourceUiEvent
    data class Enable(val urls: Collection<String>, val enabled: Boolean) : BookSourceUiEvent
    data class EnableExplore(val urls: Collection<String>, val enabled: Boolean) : BookSourceUiEvent
    data class Delete(val urls: Collection<String>) : BookSourceUiEvent
    data class ToTop(val urls: Collection<String>, val top: Boolean) : BookSourceUiEvent
    data class AddGroup(val urls: Collection<String>, val group: String) : BookSourceUiEvent
    data class RemoveGroup(val urls: Collection<String>, val group: String) : BookSourceUiEvent
    data class Export(val urls: Collection<String>) : BookSourceUiEvent
    data class Check(val urls: Collection<String>) : BookSourceUiEvent
    data object StopCheck : BookSourceUiEvent
    data class UpdateCheckSourceMsg(val msg: String) : BookSourceUiEvent
    data object HideCheckSource : BookSourceUiEvent
}

/**
 * filterOf turns the search key into a SourceFilter, and refresh calls it again on every rebuild.
 */
class BookSourceScreenModel(private val filterOf: (String) -> SourceFilter) : ScreenModel {
    /**
     * Thanks to the SupervisorJob, a failing launch does not cancel the other launches, so the two
     * database collectors keep running.
     */
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)
    private val dao get() = AppDbProviders.get().bookSourceDao
    /**
     * The whole unfiltered list as the database last emitted it; refresh filters and sorts from
     * here, and only the flowAll collector writes it.
     */
    private val all = MutableStateFlow<List<BookSourcePart>>(emptyList())
    /**
     * The check panel starts visible when a check is already running, so coming back to the screen
     * shows it again.
     */
    private val _state = MutableStateFlow(BookSourceListState(checkSourceVisible = CheckSourceShared.isRunning))
    val state: StateFlow<BookSourceListState> = _state.asStateFlow()

    init {
        // Each database emission replaces the full list and rebuilds the shown one, which is why
        // Enable, Delete, ToTop and the group edits never call refresh themselves.
        scope.launch { dao.flowAll().collect { all.value = it; refresh() } }
        // The group list comes straight from the dao, so it does not depend on the current filter.
        scope.launch { dao.flowGroups().collect { g -> _state.update { it.copy(groups = g) } } }
    }

    /**
     * Returns at once; database work runs in launches on scope, so their results reach the state
     * later through the flowAll collector.
     */
    fun dispatch(e: BookSourceUiEvent) {
        when (e) {
            is BookSourceUiEvent.Search -> { _state.update { it.copy(searchKey = e.key) }; refresh() }
            is BookSourceUiEvent.Sort -> { _state.update { it.copy(sort = e.sort, sortAscending = e.ascending) }; refresh() }
            is BookSourceUiEvent.GroupByDomain -> { _state.update { it.copy(groupSourcesByDomain = e.on) }; refresh() }
            is BookSourceUiEvent.Select -> _state.update { it.copy(selected = if (e.checked) it.selected + e.url else it.selected - e.url) }
            is BookSourceUiEvent.SelectAll -> _state.update { s -> s.copy(selected = if (e.all) s.sources.mapTo(LinkedHashSet()) { it.bookSourceUrl } else emptySet()) }
            // Only the shown sources are flipped, e.g. shown a, b, c with {a} selected gives {b,
            // c}; selected urls that are not shown drop out.
            BookSourceUiEvent.InvertSelection -> _state.update { s ->
                s.copy(selected = s.sources.map { it.bookSourceUrl }.filterTo(LinkedHashSet()) { it !in s.selected })
            }
            is BookSourceUiEvent.Enable -> edit(e.urls) { it.copy(enabled = e.enabled) }
            is BookSourceUiEvent.EnableExplore -> edit(e.urls) { it.copy(enabledExplore = e.enabled) }
            is BookSourceUiEvent.Delete -> scope.launch {
                // Each url is deleted on its own, and the database flow then rebuilds the list
                // without them.
                e.urls.forEach { dao.delete(it) }
                // The deleted urls also leave the selection, so later batch actions do not name
                // them.
                _state.update { it.copy(selected = it.selected - e.urls.toSet()) }
            }
            is BookSourceUiEvent.ToTop -> scope.launch {
                // To the top: the counter starts at minOrder - n - 1, so with a minimum of 0 and
                // three urls the sources get -3, -2, -1, all below every other source. To the
                // bottom: it starts at maxOrder and counts up from max + 1. The urls keep their
                // iteration order.
                var order = if (e.top) dao.minOrder() - e.urls.size - 1 else dao.maxOrder()
                // editNow is awaited here because the counter has to be read and stepped inside
                // this one coroutine.
                editNow(e.urls) { it.copy(customOrder = ++order) }
            }
            is BookSourceUiEvent.AddGroup -> edit(e.urls) { it.copy(bookSourceGroup = (groupsOf(it.bookSourceGroup) + e.group.trim()).distinct().joinToString(",")) }
            is BookSourceUiEvent.RemoveGroup -> edit(e.urls) { s ->
                s.copy(bookSourceGroup = (groupsOf(s.bookSourceGroup) - e.group.trim()).joinToString(",").ifEmpty { null })
            }
            is BookSourceUiEvent.Export -> scope.launch {
                // Urls with no source in the database are skipped, and nothing is exported when
                // none is found.
                val list = e.urls.mapNotNull { dao.getBookSource(it) }
                if (list.isNotEmpty()) pushExportDispatch("bookSource.json", list.toJson(), "application/json")
            }
            is BookSourceUiEvent.Check -> if (e.urls.isNotEmpty()) {
                // The panel opens and the previous message is cleared before the check starts.
                _state.update { it.copy(checkSourceVisible = true, checkSourceMsg = null) }
                CheckSourceShared.start(e.urls.toList())
            }
            // Stopping leaves the panel and its last message on screen; only HideCheckSource
            // closes it.
            BookSourceUiEvent.StopCheck -> CheckSourceShared.stop()
            is BookSourceUiEvent.UpdateCheckSourceMsg -> _state.update { it.copy(checkSourceMsg = e.msg, checkSourceVisible = true) }
            // Hiding also drops the message, so the next UpdateCheckSourceMsg or Check starts from
            // a blank panel.
            BookSourceUiEvent.HideCheckSource -> _state.update { it.copy(checkSourceVisible = false, checkSourceMsg = null) }
        }
    }

    /**
     * A launching wrapper around editNow for callers outside a coroutine.
     */
    private fun edit(urls: Collection<String>, change: (BookSource) -> BookSource) = scope.launch { editNow(urls, change) }

    /**
     * Loads each url's full source, applies change to it, and writes all of them in one update
     * call. Urls with no source are skipped, so an empty or unknown set makes an update with no
     * arguments.
     */
    private suspend fun editNow(urls: Collection<String>, change: (BookSource) -> BookSource) {
        dao.update(*urls.mapNotNull { dao.getBookSource(it)?.let(change) }.toTypedArray())
    }

    /**
     * Builds the shown list from all, the search key, the sort and the domain flag inside one
     * state update, so the sources and the selection always change together.
     */
    private fun refresh() = _state.update { s ->
        val filter = filterOf(s.searchKey)
        // Exactly one filter applies; Search matches name, url or group without regard to case.
        val list = all.value.filter { p ->
            when (filter) {
                SourceFilter.All -> true
                SourceFilter.Enabled -> p.enabled
                SourceFilter.Disabled -> !p.enabled
                SourceFilter.NeedLogin -> p.hasLoginUrl
                // A source counts as having no group when groupsOf finds no group in its group
                // text, e.g. when that text is null.
                SourceFilter.NoGroup -> groupsOf(p.bookSourceGroup).isEmpty()
                // Both explore filters leave out sources without an explore url, so a source can
                // match neither of them.
                SourceFilter.EnabledExplore -> p.hasExploreUrl && p.enabledExplore
                SourceFilter.DisabledExplore -> p.hasExploreUrl && !p.enabledExplore
                is SourceFilter.Group -> filter.name in groupsOf(p.bookSourceGroup)
                is SourceFilter.Search -> listOf(p.bookSourceName, p.bookSourceUrl, p.bookSourceGroup.orEmpty()).any { it.contains(filter.key, true) }
            }
        }
        // sortedBy is stable, so sources with equal keys keep the order they have in the database
        // list.
        val sorted = when (s.sort) {
            BookSourceSort.Default -> list.sortedBy { it.customOrder }
            BookSourceSort.Name -> list.sortedBy { it.bookSourceName }
            BookSourceSort.Url -> list.sortedBy { it.bookSourceUrl }
            BookSourceSort.Weight -> list.sortedBy { it.weight }
            BookSourceSort.Update -> list.sortedBy { it.lastUpdateTime }
            // false sorts before true, so in ascending order the enabled sources come first.
            BookSourceSort.Enable -> list.sortedBy { !it.enabled }
            BookSourceSort.Respond -> list.sortedBy { it.respondTime }
        }.let { if (s.sortAscending) it else it.reversed() }
        // The second sort is also stable: sources of one domain end up together and keep the
        // chosen order inside their domain.
        val shown = if (s.groupSourcesByDomain) sorted.sortedBy { domainOf(it.bookSourceUrl) } else sorted
        val urls = shown.mapTo(HashSet()) { it.bookSourceUrl }
        // Selected urls that are no longer shown are dropped, so filtering a source out also
        // unselects it.
        s.copy(sources = shown, selected = s.selected.filterTo(LinkedHashSet()) { it in urls })
    }

    /**
     * Cancelling the scope also stops both database collectors started in init.
     */
    override fun onCleared() = scope.cancel()
}

internal fun domainOf(url: String): String =
    runCatching { URI(url.substringBefore('#').trim()).host }.getOrNull()?.removePrefix("www.") ?: url

/** Source groups as a whole (BookSourceGroupManageDialog): new, renamed, removed. */
class BookSourceViewModelShared(private val scope: CoroutineScope) {
    /**
     * Read anew on each use, like the dao of the screen model.
     */
    private val dao get() = AppDbProviders.get().bookSourceDao

    /**
     * Shows edit each source's group list. A null answer leaves that source alone. A list is
     * deduplicated and joined with commas, with an empty list becoming null. All changed sources
     * are then written in one update.
     */
    private fun change(edit: (List<String>) -> List<String>?) = scope.launch(ioDispatcher) {
        val changed = dao.all().mapNotNull { s ->
            edit(groupsOf(s.bookSourceGroup))?.let { s.copy(bookSourceGroup = it.distinct().joinToString(",").ifEmpty { null }) }
        }
        dao.update(*changed.toTypedArray())
    }

    /** A group only exists through its sources: a new one goes to the sources that have none. */
    fun addGroup(group: String) = change { g -> if (g.isEmpty()) listOf(group) else null }

    /**
     * Renames in place, keeping the position. When the new name is already in the list, distinct
     * merges the two, e.g. "a,b" with a renamed to b becomes "b".
     */
    fun upGroup(old: String, new: String) = change { g -> if (old in g) g.map { if (it == old) new else it } else null }

    /**
     * When the removed group was the last one, the source's group becomes null.
     */
    fun delGroup(group: String) = change { g -> if (group in g) g - group else null }
}
