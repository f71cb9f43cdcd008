/*
 * Casts the held item to Book when invoked and passes it, with the pageToken read at that moment,
 * to onBookLongClick.
 */
package io.legado.app.ui.bookshelf

import io.legado.app.data.entities.Book
import io.legado.app.ui.root.SharedCoverBinding

private class BookLongClickAction(
    private val onBookLongClick: (Book, String) -> Unit,
    private val item: Any,
    private val binding: SharedCoverBinding,
) : () -> Unit {
    override fun invoke() {
        onBookLongClick(item as Book, binding.pageToken.orEmpty())
    }
}
