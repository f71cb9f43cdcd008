/*
 * Restarts the change-source list refresh whenever a route result arrives.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.changesource.ChangeBookSourceViewModelShared
import io.legado.app.ui.root.RouteResult
import kotlinx.coroutines.flow.FlowCollector

internal class ChangeChapterRefreshCollector(
    private val viewModel: ChangeBookSourceViewModelShared
) : FlowCollector<RouteResult> {
    /**
     * The RouteResult content is ignored, and any emitted result triggers startRefreshList.
     */
    override suspend fun emit(value: RouteResult) {
        viewModel.startRefreshList()
    }
}
