/*
 * Wraps an optional group callback as a no-argument click. A null callback does nothing and never
 * casts the item.
 */
package io.legado.app.ui.bookshelf

import io.legado.app.data.entities.BookGroup

private class ShelfGridGroupClick(
    private val onGroupClick: ((BookGroup) -> Unit)?,
    private val item: Any,
) : () -> Unit {
    override fun invoke() {
        onGroupClick?.invoke(item as BookGroup)
    }
}
