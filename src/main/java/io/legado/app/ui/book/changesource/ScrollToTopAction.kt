/*
 * Suspends while the list jumps, without animation, to its first item at index zero.
 */
package io.legado.app.ui.book.changesource

import androidx.compose.foundation.lazy.LazyListState

private class ScrollToTopAction(
    private val listState: LazyListState,
) {
    suspend operator fun invoke() {
        listState.scrollToItem(0)
    }
}
