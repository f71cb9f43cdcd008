/*
 * A suspending handler that jumps the list to the last entry of the UI state's sources.
 */
package io.legado.app.ui.book.changesource

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class ScrollToLastSource(
    private val state: ChangeSourceUiState,
    private val listState: LazyListState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // An empty list has a lastIndex of -1, so the scroll is skipped rather than asking for
        // index -1.
        if (state.sources.isNotEmpty()) {
            listState.scrollToItem(state.sources.lastIndex)
        }
    }
}
