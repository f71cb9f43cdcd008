/*
 * Wraps a downstream collector and forwards to it only the route results tagged as book-source
 * edits. Every other emission is dropped.
 */
package io.legado.app.ui.route

import io.legado.app.ui.root.RouteResult

import kotlinx.coroutines.flow.FlowCollector

// Forwards only results whose key is "book_source_edit".
internal class ExploreTabFilterCollector(
    private val downstream: FlowCollector<RouteResult>,
) : FlowCollector<RouteResult> {
    override suspend fun emit(value: RouteResult) {
        if (value.key == "book_source_edit") {
            downstream.emit(value)
        }
    }
}
