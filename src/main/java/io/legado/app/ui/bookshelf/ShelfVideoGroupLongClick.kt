/*
 * Optional group long-press callback as a no-argument action; null skips the cast entirely.
 */
package io.legado.app.ui.bookshelf

import io.legado.app.data.entities.BookGroup

private class ShelfVideoGroupLongClick(
    private val onGroupLongClick: ((BookGroup) -> Unit)?,
    private val item: Any,
) : () -> Unit {
    override fun invoke() {
        onGroupLongClick?.invoke(item as BookGroup)
    }
}
