/*
 * Keeps two separate scroll positions, one LazyGridState for the list layout and one for the grid
 * layout. The Saver writes both first-visible index and offset pairs into one four-item list, and
 * restore reads them back in that same order.
 */
package io.legado.app.ui.bookshelf

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver

/**
 * 书架的列表与网格独立滚动状态容器。
 * - 内部包含列表与网格两份 LazyGridState。
 * - 提供 listSaver，保存/恢复两者的首个可见项索引与偏移。
 */
class ShelfScrollState(
    listIndex: Int = 0,
    listOffset: Int = 0,
    gridIndex: Int = 0,
    gridOffset: Int = 0
) {
    /**
     * The constructor values only set the starting position; later scrolling is held inside each
     * LazyGridState.
     */
    val list = LazyGridState(listIndex, listOffset)
    val grid = LazyGridState(gridIndex, gridOffset)

    companion object {
        // Restore depends on the save order: entries 0 and 1 belong to list, 2 and 3 to grid. Each
        // entry is cast to Number before toInt, so any numeric type that comes back still
        // restores.
        val Saver: Saver<ShelfScrollState, Any> = listSaver(
            save = {
                listOf(
                    it.list.firstVisibleItemIndex,
                    it.list.firstVisibleItemScrollOffset,
                    it.grid.firstVisibleItemIndex,
                    it.grid.firstVisibleItemScrollOffset
                )
            },
            restore = {
                ShelfScrollState(
                    listIndex = (it[0] as Number).toInt(),
                    listOffset = (it[1] as Number).toInt(),
                    gridIndex = (it[2] as Number).toInt(),
                    gridOffset = (it[3] as Number).toInt()
                )
            }
        )
    }
}
