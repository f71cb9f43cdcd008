/*
 * Tells the screen model to bump its bookshelf version on every emission. The emitted string is
 * ignored, so only the arrival of a value matters.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.explore.ExploreShowScreenModel
import io.legado.app.ui.book.explore.ExploreShowUiEvent
import kotlinx.coroutines.flow.FlowCollector

internal class ExploreShowBookshelfVersionCollector(
    private val screenModel: ExploreShowScreenModel
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        screenModel.dispatch(ExploreShowUiEvent.BookshelfVersionBump)
    }
}
