/*
 * Wraps an optional group long-press callback as a no-argument action. A null callback skips the
 * BookGroup cast.
 */
package io.legado.app.ui.bookshelf

import io.legado.app.data.entities.BookGroup

private class ShelfGridGroupLongClick(
    private val onGroupLongClick: ((BookGroup) -> Unit)?,
    private val item: Any,
) : () -> Unit {
    override fun invoke() {
        onGroupLongClick?.invoke(item as BookGroup)
    }
}
