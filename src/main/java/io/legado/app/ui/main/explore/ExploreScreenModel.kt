/*
 * The discovery tab's data: the enabled sources that have explore kinds, filtered by text or
 * group, the expanded source with its kinds (read once, kept until refreshed), and the pinned
 * explores.
 */
package io.legado.app.ui.main.explore

import io.legado.app.constant.AppLog
import io.legado.app.data.AppDbProviders
import io.legado.app.data.dao.splitGroups
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.BookSourcePart
import io.legado.app.data.entities.PinnedExplore
import io.legado.app.data.entities.rule.ExploreKind
import io.legado.app.help.PinnedExploreHelp
import io.legado.app.help.source.exploreKinds
import io.legado.app.help.toast.Toasters
import io.legado.app.model.analyzeRule.AnalyzeRule
import io.legado.app.ui.root.ScreenModel
import io.legado.app.utils.FlowBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/**
 * `groups` lists the groups of every source with explore kinds, while `sources` is only the
 * filtered part.
 */
data class ExploreUiState(
    val query: String = "",
    val group: String = "",
    val groups: List<String> = emptyList(),
    val sources: List<BookSourcePart> = emptyList(),
    val expanded: BookSource? = null,
    /** Kinds of [expanded], null while they load; an "ERROR:" title carries the message in its url. */
    val kinds: List<ExploreKind>? = null,
    val pins: List<PinnedExplore> = emptyList(),
)

class ExploreScreenModel : ScreenModel {
    /**
     * `SupervisorJob` keeps one failed launch from cancelling the rest, and `onCleared` cancels
     * them all.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val db get() = AppDbProviders.get()
    /**
     * The cache is keyed by source URL. A `ConcurrentHashMap` is used because coroutines on
     * `Dispatchers.Default` read and write it at the same time.
     */
    private val kindsCache = ConcurrentHashMap<String, List<ExploreKind>>()
    /**
     * The pair is the search text and then the group; an empty part does not filter.
     */
    private val filter = MutableStateFlow("" to "")
    private val _state = MutableStateFlow(ExploreUiState())
    val state: StateFlow<ExploreUiState> = _state

    init {
        scope.launch {
            // This runs again whenever the sources, the filter or the pins change. A source is
            // shown when the text appears in its name or its group, ignoring case, and, if a group
            // is set, when that group is one of its own.
            combine(db.bookSourceDao.flowExplore(true), filter, PinnedExploreHelp.pins) { all, (query, group), pins ->
                val shown = all.filter { s ->
                    (query.isEmpty() || s.bookSourceName.contains(query, true) || s.bookSourceGroup.orEmpty().contains(query, true)) &&
                        (group.isEmpty() || group in splitGroups(listOf(s.bookSourceGroup)))
                }
                // The new state has no expanded source or kinds of its own. The collector below
                // keeps the current query, expanded source and kinds, so a change in the list
                // never closes the open source or overwrites newer text.
                ExploreUiState(query, group, splitGroups(all.map { it.bookSourceGroup }), shown, pins = pins)
            }.collect { s -> _state.update { s.copy(query = it.query, expanded = it.expanded, kinds = it.kinds) } }
        }
        // A refresh clears the cache for every source and reloads the open one from the
        // `BookSource` already held, without reading it from the database again.
        scope.launch { FlowBus.with<Any>("refreshExplore").collect { kindsCache.clear(); _state.value.expanded?.let(::loadKinds) } }
    }

    fun dispatch(event: ExploreUiEvent) {
        when (event) {
            // The field shows the text at once; a filtered list computed from older text must not put it back.
            is ExploreUiEvent.SetSearch -> {
                filter.update { it.copy(first = event.query) }
                _state.update { it.copy(query = event.query) }
            }
            is ExploreUiEvent.SetGroup -> filter.update { it.copy(second = if (it.second == event.group) "" else event.group) }
            is ExploreUiEvent.ToggleExpand -> {
                // A tap on the open source closes it. Any other source is read from the database
                // first, and nothing happens if it is gone.
                if (_state.value.expanded?.bookSourceUrl == event.item.bookSourceUrl) _state.update { it.copy(expanded = null, kinds = null) }
                else scope.launch { db.bookSourceDao.getBookSource(event.item.bookSourceUrl)?.let(::loadKinds) }
            }
            is ExploreUiEvent.RefreshSource -> refresh(event.item.bookSourceUrl)
            is ExploreUiEvent.OnBookSourceSaved -> refresh(event.source.bookSourceUrl)
            is ExploreUiEvent.ToTop -> scope.launch {
                // The source moves ahead of all others by taking the lowest order minus one: if
                // the lowest is 0, it gets -1.
                db.bookSourceDao.getBookSource(event.item.bookSourceUrl)?.let {
                    it.customOrder = db.bookSourceDao.minOrder() - 1
                    db.bookSourceDao.update(it)
                }
            }
            is ExploreUiEvent.DeleteSource -> scope.launch {
                // If the deleted source was open, it is closed so that its kinds are not left on
                // screen.
                db.bookSourceDao.delete(event.item.bookSourceUrl)
                if (_state.value.expanded?.bookSourceUrl == event.item.bookSourceUrl) _state.update { it.copy(expanded = null, kinds = null) }
            }
            is ExploreUiEvent.RemovePinned -> PinnedExploreHelp.remove(event.item)
            is ExploreUiEvent.RunKindJs -> scope.launch {
                // A script result that is not blank is shown as a toast. A failure is only logged
                // and nothing is shown on screen.
                runCatching { AnalyzeRule(null, event.source).setContent(null, event.source.bookSourceUrl).evalJS(event.js) }
                    .onSuccess { r -> AnalyzeRule.str(r).takeIf { it.isNotBlank() }?.let { Toasters.get().toast(it) } }
                    .onFailure { AppLog.put("${event.source.bookSourceName}: ${it.localizedMessage}", it, true) }
            }
        }
    }

    /** Drops the kinds kept for [url] and reads them again when that source is open (its source may have changed). */
    private fun refresh(url: String) {
        // Removing the entry makes the next `loadKinds` for this source read the kinds anew, even
        // when the source is not open now.
        kindsCache.remove(url)
        if (_state.value.expanded?.bookSourceUrl == url) scope.launch { db.bookSourceDao.getBookSource(url)?.let(::loadKinds) }
    }

    /**
     * The source is shown as open at once. Its kinds are the cached list, or null, which shows the
     * spinner, until the read ends.
     */
    private fun loadKinds(source: BookSource) {
        _state.update { it.copy(expanded = source, kinds = kindsCache[source.bookSourceUrl]) }
        if (kindsCache.containsKey(source.bookSourceUrl)) return
        scope.launch {
            // A failure becomes one kind whose title is "ERROR:" followed by the message, with the
            // stack trace as its URL. The error is cached like any result, so it stays until a
            // refresh.
            val kinds = runCatching { source.exploreKinds() }
                .getOrElse { listOf(ExploreKind("ERROR:${it.localizedMessage}", it.stackTraceToString())) }
            kindsCache[source.bookSourceUrl] = kinds
            // The result is applied only if this source is still open, so a slow read cannot
            // replace the kinds of a source opened later.
            _state.update { if (it.expanded?.bookSourceUrl == source.bookSourceUrl) it.copy(expanded = source, kinds = kinds) else it }
        }
    }

    override fun onCleared() = scope.cancel()
}
