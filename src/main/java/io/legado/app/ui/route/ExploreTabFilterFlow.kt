/*
 * Filters a flow of route results lazily. Each collect call wraps the caller's collector in the
 * edit-key filter, then collects upstream.
 */
package io.legado.app.ui.route

import io.legado.app.ui.root.RouteResult

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Cold flow that passes only book-source edit results through from the upstream flow.
internal class ExploreTabFilterFlow(
    private val upstream: Flow<RouteResult>,
) : Flow<RouteResult> {
    override suspend fun collect(collector: FlowCollector<RouteResult>) {
        upstream.collect(ExploreTabFilterCollector(collector))
    }
}
