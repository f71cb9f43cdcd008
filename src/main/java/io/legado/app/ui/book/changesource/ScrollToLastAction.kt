/*
 * Suspends while the list jumps to the last source in the state, skipping the scroll when the list
 * is empty, where lastIndex would be minus one.
 */
package io.legado.app.ui.book.changesource

import androidx.compose.foundation.lazy.LazyListState

private class ScrollToLastAction(
    private val state: ChangeChapterSourceUiState,
    private val listState: LazyListState,
) {
    suspend operator fun invoke() {
        if (state.sources.isNotEmpty()) {
            listState.scrollToItem(state.sources.lastIndex)
        }
    }
}
