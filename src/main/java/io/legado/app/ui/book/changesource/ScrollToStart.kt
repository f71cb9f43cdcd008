/*
 * A suspending handler that jumps the bound list state straight to its first item without
 * animating.
 */
package io.legado.app.ui.book.changesource

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class ScrollToStart(
    private val listState: LazyListState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        listState.scrollToItem(0)
    }
}
