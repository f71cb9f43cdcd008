/*
 * Forwards each list of found books emitted by a flow to the chapter change-source screen model as
 * a SourcesLoaded event.
 */
package io.legado.app.ui.route

import io.legado.app.data.entities.SearchBook
import io.legado.app.ui.book.changesource.ChangeChapterSourceScreenModel
import io.legado.app.ui.book.changesource.ChangeChapterSourceUiEvent
import kotlinx.coroutines.flow.FlowCollector

internal class ChangeChapterSourcesCollector(
    private val screenModel: ChangeChapterSourceScreenModel
) : FlowCollector<List<SearchBook>> {
    /**
     * Each emission replaces what the screen model gets; the list is passed on unchanged.
     */
    override suspend fun emit(value: List<SearchBook>) {
        screenModel.dispatch(ChangeChapterSourceUiEvent.SourcesLoaded(value))
    }
}
