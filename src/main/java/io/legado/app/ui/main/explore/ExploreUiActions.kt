/*
 * Declares the callbacks a UI layer invokes for user actions, each passing the query, group name,
 * source, pinned entry or explore kind involved; implementers decide what each action does.
 */
package io.legado.app.ui.main.explore

import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.BookSourcePart
import io.legado.app.data.entities.PinnedExplore
import io.legado.app.data.entities.rule.ExploreKind

interface ExploreUiActions {
    fun onSearch(query: String)
    fun onGroup(group: String)
    fun onToggleExpand(item: BookSourcePart)
    fun onOpenPinned(pin: PinnedExplore)
    fun onRemovePinned(pin: PinnedExplore)
    /**
     * Takes the full BookSource with a title and explore URL, whereas the source-menu callbacks
     * below receive only a BookSourcePart.
     */
    fun onOpenExplore(source: BookSource, title: String, exploreUrl: String)
    fun onShowKindError(kind: ExploreKind)
    fun onRunKindJs(source: BookSource, js: String)
    fun onEditSource(sourceUrl: String)
    fun onToTop(source: BookSourcePart)
    fun onLogin(source: BookSourcePart)
    fun onSearchBook(source: BookSourcePart)
    fun onRefreshSource(source: BookSourcePart)
    fun onDeleteSource(source: BookSourcePart)
}
