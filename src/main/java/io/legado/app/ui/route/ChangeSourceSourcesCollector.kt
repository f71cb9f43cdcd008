/*
 * Forwards each list of found books to the change-source screen model as a SourcesLoaded event.
 */
package io.legado.app.ui.route

import io.legado.app.data.entities.SearchBook
import io.legado.app.ui.book.changesource.ChangeSourceScreenModel
import io.legado.app.ui.book.changesource.ChangeSourceUiEvent
import kotlinx.coroutines.flow.FlowCollector

internal class ChangeSourceSourcesCollector(
    private val screenModel: ChangeSourceScreenModel
) : FlowCollector<List<SearchBook>> {
    /**
     * The list is passed on as it is, with no sorting or filtering here.
     */
    override suspend fun emit(value: List<SearchBook>) {
        screenModel.dispatch(ChangeSourceUiEvent.SourcesLoaded(value))
    }
}
