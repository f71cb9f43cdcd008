/*
 * Passes each emitted list of source group names to the chapter change-source screen model as a
 * GroupsLoaded event.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.changesource.ChangeChapterSourceScreenModel
import io.legado.app.ui.book.changesource.ChangeChapterSourceUiEvent
import kotlinx.coroutines.flow.FlowCollector

internal class ChangeChapterGroupsCollector(
    private val screenModel: ChangeChapterSourceScreenModel
) : FlowCollector<List<String>> {
    /**
     * Empty lists are forwarded too, with no filtering here.
     */
    override suspend fun emit(value: List<String>) {
        screenModel.dispatch(ChangeChapterSourceUiEvent.GroupsLoaded(value))
    }
}
