/*
 * Passes to the wrapped collector only results whose key is "book_info", dropping all others; the
 * filtering matches BookshelfManageFilterFlow but happens on the collector side.
 */
package io.legado.app.ui.route

import io.legado.app.ui.root.RouteResult
import kotlinx.coroutines.flow.FlowCollector

private class BookshelfManageFilterCollector(
    private val collector: FlowCollector<RouteResult>,
) : FlowCollector<RouteResult> {
    override suspend fun emit(value: RouteResult) {
        if (value.key == "book_info") {
            collector.emit(value)
        }
    }
}
