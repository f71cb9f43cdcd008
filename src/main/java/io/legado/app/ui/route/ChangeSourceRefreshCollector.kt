/*
 * Starts a fresh change-source list refresh whenever a route result arrives.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.changesource.ChangeBookSourceViewModelShared
import io.legado.app.ui.root.RouteResult
import kotlinx.coroutines.flow.FlowCollector

internal class ChangeSourceRefreshCollector(
    private val viewModel: ChangeBookSourceViewModelShared
) : FlowCollector<RouteResult> {
    /**
     * The content of the RouteResult plays no part, and every emission triggers startRefreshList.
     */
    override suspend fun emit(value: RouteResult) {
        viewModel.startRefreshList()
    }
}
