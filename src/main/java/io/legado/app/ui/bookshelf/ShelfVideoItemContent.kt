/*
 * Renders one video-style shelf entry for a book through ShelfVideoItem. Unlike the grid cell, it
 * passes no set of refreshing URLs. Click and long-click forward the book with binding.pageToken,
 * read when each gesture fires.
 */
package io.legado.app.ui.bookshelf

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.legado.app.data.entities.Book
import io.legado.app.ui.root.SharedCoverBinding

internal class ShelfVideoItemContent(
    private val item: Any,
    private val coverReloadTick: Int,
    private val onBookClick: (Book, String) -> Unit,
    private val binding: SharedCoverBinding,
    private val onBookLongClick: (Book, String) -> Unit,
    private val bookCoverSlot: @Composable (Book, Modifier, Boolean, Int) -> Unit,
) {
    @Composable
    fun Content() {
        // A non-Book item throws ClassCastException during composition.
        val book = item as Book
        ShelfVideoItem(
            book = book,
            coverReloadTick = coverReloadTick,
            onClick = { onBookClick(book, binding.pageToken.orEmpty()) },
            onLongClick = { onBookLongClick(book, binding.pageToken.orEmpty()) },
            bookCoverSlot = bookCoverSlot,
        )
    }
}
