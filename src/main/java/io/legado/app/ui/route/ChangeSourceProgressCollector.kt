/*
 * Builds the search progress text from each emitted pair of (progress, source name) and dispatches
 * it as DurTextChanged.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.changesource.ChangeBookSourceViewModelShared
import io.legado.app.ui.book.changesource.ChangeSourceScreenModel
import io.legado.app.ui.book.changesource.ChangeSourceUiEvent
import io.legado.app.utils.format
import kotlinx.coroutines.flow.FlowCollector

internal class ChangeSourceProgressCollector(
    private val progressFormat: String,
    private val screenModel: ChangeSourceScreenModel,
    private val viewModel: ChangeBookSourceViewModelShared
) : FlowCollector<Pair<Int, String>> {
    override suspend fun emit(value: Pair<Int, String>) {
        // The pair holds the progress value first and the current source name second.
        val (progress, sourceName) = value
        // The four format arguments go in this order: found sources in current state, progress,
        // total source count, source name. For example, with 3 found, progress 10, total 50 and
        // name "A", the arguments are 3, 10, 50, "A".
        val durText = progressFormat.format(
            screenModel.state.value.sources.size,
            progress,
            viewModel.getTotalSourceCount(),
            sourceName
        )
        screenModel.dispatch(ChangeSourceUiEvent.DurTextChanged(durText))
    }
}
