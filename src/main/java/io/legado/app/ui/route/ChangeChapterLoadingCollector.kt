/*
 * Turns the chapter change-source search's loading flag into LoadingChanged events for the screen
 * model.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.changesource.ChangeChapterSourceScreenModel
import io.legado.app.ui.book.changesource.ChangeChapterSourceUiEvent
import kotlinx.coroutines.flow.FlowCollector

internal class ChangeChapterLoadingCollector(
    private val screenModel: ChangeChapterSourceScreenModel
) : FlowCollector<Boolean> {
    /**
     * Both true and false are forwarded, so the screen model sees the start and the end of
     * loading.
     */
    override suspend fun emit(value: Boolean) {
        screenModel.dispatch(ChangeChapterSourceUiEvent.LoadingChanged(value))
    }
}
