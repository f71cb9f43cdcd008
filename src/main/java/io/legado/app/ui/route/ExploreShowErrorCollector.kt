/*
 * Forwards each error message from the view model to the screen model as an ErrorLoaded event.
 * Every event is paired with the errorLoadText fixed at construction.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.explore.ExploreShowScreenModel
import io.legado.app.ui.book.explore.ExploreShowUiEvent
import kotlinx.coroutines.flow.FlowCollector

internal class ExploreShowErrorCollector(
    private val screenModel: ExploreShowScreenModel,
    private val errorLoadText: String
) : FlowCollector<String> {
    override suspend fun emit(msg: String) {
        screenModel.dispatch(ExploreShowUiEvent.ErrorLoaded(msg = msg, errorLoadText = errorLoadText))
    }
}
