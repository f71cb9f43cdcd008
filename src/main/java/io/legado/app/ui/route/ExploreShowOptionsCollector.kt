/*
 * Bumps the screen model's options version once per Unit signal, so every signal counts as a
 * change even though it carries no data.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.explore.ExploreShowScreenModel
import io.legado.app.ui.book.explore.ExploreShowUiEvent
import kotlinx.coroutines.flow.FlowCollector

internal class ExploreShowOptionsCollector(
    private val screenModel: ExploreShowScreenModel
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        screenModel.dispatch(ExploreShowUiEvent.OptionsVersionBump)
    }
}
