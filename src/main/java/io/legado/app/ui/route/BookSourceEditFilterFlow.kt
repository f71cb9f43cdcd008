/*
 * Narrows a stream of route results to the book-source-edit route, so this collector never sees
 * results meant for other routes.
 */
package io.legado.app.ui.route

import io.legado.app.ui.root.RouteResult

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 过滤 source，只保留 `key == "book_source_edit"` 的路由结果。
 */
internal class BookSourceEditFilterFlow(private val source: Flow<RouteResult>) : Flow<RouteResult> {
    override suspend fun collect(collector: FlowCollector<RouteResult>) {
        // Each collect starts a new upstream collection, keeps the original order and silently
        // drops results with any other key.
        source.collect { result ->
            if (result.key == "book_source_edit") {
                collector.emit(result)
            }
        }
    }
}
