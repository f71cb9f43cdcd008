/*
 * Optional group-click callback as a no-argument action; null makes it a no-op without casting.
 */
package io.legado.app.ui.bookshelf

import io.legado.app.data.entities.BookGroup

private class ShelfVideoGroupClick(
    private val onGroupClick: ((BookGroup) -> Unit)?,
    private val item: Any,
) : () -> Unit {
    override fun invoke() {
        onGroupClick?.invoke(item as BookGroup)
    }
}
