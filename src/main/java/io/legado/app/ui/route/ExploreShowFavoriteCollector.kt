/*
 * Forwards favorite-state changes from a nullable flow to the screen model as IsFavoriteChanged
 * events.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.explore.ExploreShowScreenModel
import io.legado.app.ui.book.explore.ExploreShowUiEvent
import kotlinx.coroutines.flow.FlowCollector

internal class ExploreShowFavoriteCollector(
    private val screenModel: ExploreShowScreenModel
) : FlowCollector<Boolean?> {
    override suspend fun emit(value: Boolean?) {
        // A null value is dropped without dispatching, so the screen keeps its last favorite flag.
        if (value != null) {
            screenModel.dispatch(ExploreShowUiEvent.IsFavoriteChanged(value))
        }
    }
}
