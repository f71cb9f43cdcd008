/*
 * Defines a closed set of events as data classes carrying their arguments, so an exhaustive when
 * over ExploreUiEvent must handle every case, and events with equal fields compare equal.
 */
package io.legado.app.ui.main.explore

import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.BookSourcePart
import io.legado.app.data.entities.PinnedExplore

sealed interface ExploreUiEvent {
    data class SetSearch(val query: String) : ExploreUiEvent

    data class SetGroup(val group: String) : ExploreUiEvent

    data class ToggleExpand(val item: BookSourcePart) : ExploreUiEvent

    data class RefreshSource(val item: BookSourcePart) : ExploreUiEvent

    data class ToTop(val item: BookSourcePart) : ExploreUiEvent

    data class DeleteSource(val item: BookSourcePart) : ExploreUiEvent

    data class RemovePinned(val item: PinnedExplore) : ExploreUiEvent

    data class RunKindJs(val source: BookSource, val js: String) : ExploreUiEvent

    /**
     * Unlike the other events, this one has no matching ExploreUiActions callback.
     */
    data class OnBookSourceSaved(val source: BookSource) : ExploreUiEvent
}
