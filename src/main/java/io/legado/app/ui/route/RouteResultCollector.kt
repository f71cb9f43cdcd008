/*
 * Re-runs the current search whenever a route result arrives, so the book source list refreshes
 * under the unchanged search key.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.source.manage.BookSourceScreenModel
import io.legado.app.ui.book.source.manage.BookSourceUiEvent
import io.legado.app.ui.root.RouteResult
import kotlinx.coroutines.flow.FlowCollector

private class RouteResultCollector(
    private val screenModel: BookSourceScreenModel
) : FlowCollector<RouteResult> {
    override suspend fun emit(value: RouteResult) {
        // The key is read when the result is emitted, so the latest key is used.
        val seachKey = screenModel.state.value.searchKey
        screenModel.dispatch(BookSourceUiEvent.Search(seachKey))
    }
}
