/*
 * Passes each emitted list of source group names to the change-source screen model as a
 * GroupsLoaded event.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.changesource.ChangeSourceScreenModel
import io.legado.app.ui.book.changesource.ChangeSourceUiEvent
import kotlinx.coroutines.flow.FlowCollector

internal class ChangeSourceGroupsCollector(
    private val screenModel: ChangeSourceScreenModel
) : FlowCollector<List<String>> {
    /**
     * Every emission is forwarded, including empty lists.
     */
    override suspend fun emit(value: List<String>) {
        screenModel.dispatch(ChangeSourceUiEvent.GroupsLoaded(value))
    }
}
