/*
 * Suspends while the list jumps to the stored index with a negative 60 dp offset, converted to
 * pixels through the density, so the item sits below the top edge.
 */
package io.legado.app.ui.book.changesource

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

private class ScrollToItemAction(
    private val listState: LazyListState,
    private val index: Int,
    private val density: Density,
) {
    suspend operator fun invoke() {
        listState.scrollToItem(index, -with(density) { 60.dp.roundToPx() })
    }
}
