/*
 * Renders one bookshelf grid cell for a book by handing the stored inputs to ShelfGridItem. The
 * click and long-click lambdas read binding.pageToken only when they fire, so they pass the token
 * current at click time rather than the token at composition.
 */
package io.legado.app.ui.bookshelf

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.legado.app.data.entities.Book
import io.legado.app.ui.root.SharedCoverBinding

internal class ShelfGridItemContent(
    private val item: Any,
    private val coverReloadTick: Int,
    private val refreshingUrlsSet: Set<String>,
    private val onBookClick: (Book, String) -> Unit,
    private val binding: SharedCoverBinding,
    private val onBookLongClick: (Book, String) -> Unit,
    private val bookCoverSlot: @Composable (Book, Modifier, Boolean, Int) -> Unit,
) {
    @Composable
    fun Content() {
        // The item must be a Book, or this cast throws ClassCastException.
        val book = item as Book
        ShelfGridItem(
            book = book,
            coverReloadTick = coverReloadTick,
            // The set is only passed on when it contains this book's URL
            refreshingUrls = if (book.bookUrl in refreshingUrlsSet) {
                refreshingUrlsSet
            } else {
                // Example: with set {a, b} and book URL c, the cell gets an empty set and shows no
                // refresh state.
                emptySet()
            },
            onClick = { onBookClick(book, binding.pageToken.orEmpty()) },
            onLongClick = { onBookLongClick(book, binding.pageToken.orEmpty()) },
            bookCoverSlot = bookCoverSlot,
        )
    }
}
