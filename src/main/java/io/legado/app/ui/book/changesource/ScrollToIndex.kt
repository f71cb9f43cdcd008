/*
 * A suspending handler, fixed to one list state and index, that jumps the list straight to that
 * item without animating.
 */
package io.legado.app.ui.book.changesource

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class ScrollToIndex(
    private val listState: LazyListState,
    private val index: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        listState.scrollToItem(index)
    }
}
