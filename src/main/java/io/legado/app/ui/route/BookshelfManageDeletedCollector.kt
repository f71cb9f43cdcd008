/*
 * Reacts to route results for the bookshelf-manage screen: a Deleted payload makes the screen
 * model dispatch InitGroup for the route's group id, and every other payload is ignored.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.manage.BookshelfManageScreenModel
import io.legado.app.ui.book.manage.BookshelfManageUiEvent
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.RouteResult
import io.legado.app.ui.root.RouteResultPayload
import kotlinx.coroutines.flow.FlowCollector

internal class BookshelfManageDeletedCollector(
    private val screenModel: BookshelfManageScreenModel,
    private val route: AppRoute.BookshelfManage,
) : FlowCollector<RouteResult> {
    override suspend fun emit(result: RouteResult) {
        when (result.payload) {
            is RouteResultPayload.Deleted -> {
                // Uses the groupId of the route given at construction, so the same group the
                // screen was opened with is initialised again.
                screenModel.dispatch(BookshelfManageUiEvent.InitGroup(route.groupId))
            }
            else -> Unit
        }
    }
}
