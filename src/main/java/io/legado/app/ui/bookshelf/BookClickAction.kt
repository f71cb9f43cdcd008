/*
 * Casts the held item to Book when invoked and passes it, with the binding's current pageToken, to
 * onBookClick.
 */
package io.legado.app.ui.bookshelf

import io.legado.app.data.entities.Book
import io.legado.app.ui.root.SharedCoverBinding

private class BookClickAction(
    private val onBookClick: (Book, String) -> Unit,
    private val item: Any,
    private val binding: SharedCoverBinding,
) : () -> Unit {
    override fun invoke() {
        onBookClick(item as Book, binding.pageToken.orEmpty())
    }
}
