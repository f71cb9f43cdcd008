/*
 * Wraps an upstream result flow so each collection sees only results keyed "book_info"; the filter
 * is applied on every collect call, and upstream is collected only then.
 */
package io.legado.app.ui.route

import io.legado.app.ui.root.RouteResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.filter

internal class BookshelfManageFilterFlow(
    private val upstream: Flow<RouteResult>,
) : Flow<RouteResult> {
    override suspend fun collect(collector: FlowCollector<RouteResult>) {
        upstream.filter { it.key == "book_info" }.collect(collector)
    }
}
