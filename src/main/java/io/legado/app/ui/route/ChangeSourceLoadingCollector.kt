/*
 * Turns the search loading flag into screen-model events, and refreshes the total source count
 * when loading begins.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.changesource.ChangeBookSourceViewModelShared
import io.legado.app.ui.book.changesource.ChangeSourceScreenModel
import io.legado.app.ui.book.changesource.ChangeSourceUiEvent
import kotlinx.coroutines.flow.FlowCollector

internal class ChangeSourceLoadingCollector(
    private val screenModel: ChangeSourceScreenModel,
    private val viewModel: ChangeBookSourceViewModelShared
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The loading flag is always dispatched first, so the UI state changes before any count
        // update.
        screenModel.dispatch(ChangeSourceUiEvent.LoadingChanged(value))
        // The total is read again only when loading starts; a false value sends the flag alone.
        if (value) {
            screenModel.dispatch(
                ChangeSourceUiEvent.TotalSourceCountChanged(viewModel.getTotalSourceCount())
            )
        }
    }
}
