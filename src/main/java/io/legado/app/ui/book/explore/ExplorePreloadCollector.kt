/*
 * Reads the grid's current layout on each preload signal and asks the actions for more results
 * near the end; the signal value itself is ignored.
 */
package io.legado.app.ui.book.explore

import androidx.compose.foundation.lazy.grid.LazyGridState
import kotlinx.coroutines.flow.FlowCollector

internal class ExplorePreloadCollector(
    private val gridState: LazyGridState,
    private val actions: ExploreShowUiActions
) : FlowCollector<ExplorePreloadSignal> {
    override suspend fun emit(value: ExplorePreloadSignal) {
        val layout = gridState.layoutInfo
        if (layout.totalItemsCount <= 0) return
        // With no visible items this is -1, which still triggers loading when the total is four or
        // fewer.
        val lastVisible = layout.visibleItemsInfo.lastOrNull()?.index ?: -1
        // Request more results once one of the last five items is visible
        if (lastVisible >= layout.totalItemsCount - 5) {
            actions.onScrollToBottom()
        }
    }
}
