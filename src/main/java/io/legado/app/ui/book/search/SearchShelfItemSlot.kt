/*
 * Renders one bookshelf entry in search results as a video, list or grid shelf item, chosen from
 * the style flags and span count. Every variant gets the same cover slot and version token. Each
 * variant's open and detail callbacks go to navCallbacks.onBookClick with the binding's page
 * token.
 */
package io.legado.app.ui.book.search

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import io.legado.app.data.entities.Book
import io.legado.app.ui.bookshelf.ShelfGridItem
import io.legado.app.ui.bookshelf.ShelfLastUpdateText
import io.legado.app.ui.bookshelf.ShelfListItem
import io.legado.app.ui.bookshelf.ShelfVideoItem
import io.legado.app.ui.root.SharedCoverBinding

/**
 * Branch order matters: the video check runs before spanCount, so a video style with styleCols of
 * 1 or more uses ShelfVideoItem even when spanCount is 1. Otherwise, a spanCount of 1 gives a list
 * row and any other value gives a grid cell.
 */
@Composable
internal fun SearchShelfItemSlot(
    book: Book,
    spanCount: Int,
    styleIsVideo: Boolean,
    styleCols: Int,
    bookshelfVersion: Int,
    binding: SharedCoverBinding,
    tickedShelfCoverSlot: @Composable (
        book: Book,
        modifier: Modifier,
        isChecked: Boolean,
        versionToken: Int
    ) -> Unit,
    navCallbacks: SearchNavCallbacks
) {
    // Each click lambda is remembered with navCallbacks, book and binding as keys, so the child
    // gets the same lambda instance across recompositions until one of these changes. The detail
    // variant passes true as the second onBookClick argument.
    if (styleIsVideo && styleCols >= 1) {
        // Video layout with at least one column.
        ShelfVideoItem(
            book = book,
            coverReloadTick = bookshelfVersion,
            onClick = remember(navCallbacks, book, binding) {
                { navCallbacks.onBookClick(book, pageToken = binding.pageToken) }
            },
            onLongClick = remember(navCallbacks, book, binding) {
                { navCallbacks.onBookClick(book, true, binding.pageToken) }
            },
            bookCoverSlot = tickedShelfCoverSlot
        )
    } else if (spanCount == 1) {
        // This branch is reached only for a non-video style or a styleCols of 0 or below, so
        // isVideo is true only when the style is video and styleCols is exactly 0. For example,
        // styleIsVideo true, styleCols 0 and spanCount 1 give a list row with isVideo true. The
        // lastUpdateTime slot remembers its own tick state, which starts at 0.
        ShelfListItem(
            book = book,
            isVideo = styleCols == 0 && styleIsVideo,
            coverReloadTick = bookshelfVersion,
            refreshingUrls = emptySet<String>(),
            onClick = remember(navCallbacks, book, binding) {
                { navCallbacks.onBookClick(book, pageToken = binding.pageToken) }
            },
            onLongClick = remember(navCallbacks, book, binding) {
                { navCallbacks.onBookClick(book, true, binding.pageToken) }
            },
            showUnread = true,
            showLastUpdate = true,
            bookCoverSlot = tickedShelfCoverSlot,
            lastUpdateTime = {
                val durChapterTime = book.durChapterTime
                val tick = remember { mutableIntStateOf(0) }
                ShelfLastUpdateText(durChapterTime, tick)
            }
        )
    } else {
        // Any spanCount other than 1 lands here, including 0 or negative values. No video flag is
        // passed, so styleIsVideo true, styleCols 0 and spanCount 2 give a plain grid cell.
        ShelfGridItem(
            book = book,
            coverReloadTick = bookshelfVersion,
            refreshingUrls = emptySet<String>(),
            onClick = remember(navCallbacks, book, binding) {
                { navCallbacks.onBookClick(book, pageToken = binding.pageToken) }
            },
            onLongClick = remember(navCallbacks, book, binding) {
                { navCallbacks.onBookClick(book, true, binding.pageToken) }
            },
            bookCoverSlot = tickedShelfCoverSlot
        )
    }
}
