/*
 * Draws one explore result with one of three layouts. Video results use the supplied video slot
 * when cols is at least 1. Everything else becomes a list row when spanCount is 1, or a grid cell
 * otherwise. Every layout gets a click and a long-click callback that route to onBookClick with
 * the current page token.
 */
package io.legado.app.ui.book.explore

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import io.legado.app.data.entities.SearchBook
import io.legado.app.ui.root.SharedCoverBinding

internal class ExploreResultItem(
    private val isVideo: Boolean,
    private val cols: Int,
    private val videoItemSlot: @Composable (
        SearchBook,
        Boolean,
        () -> Unit,
        () -> Unit,
    ) -> Unit,
    private val book: SearchBook,
    private val actions: ExploreShowUiActions,
    private val binding: SharedCoverBinding,
    private val spanCount: Int,
    private val coverSlot: @Composable (SearchBook, Boolean, Boolean, Modifier) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The video slot is chosen only when cols is 1 or more. A video result with cols 0 falls
        // through to the list or grid layout.
        if (isVideo && cols >= 1) {
            // The callbacks are remembered against actions, book and binding, so recompositions
            // reuse the same lambdas until one of those changes. The second argument to
            // onBookClick is false for a click and true for a long click. The pageToken is read
            // when the click happens.
            videoItemSlot(
                book,
                actions.isInBookshelf(book),
                remember(actions, book, binding) {
                    { actions.onBookClick(book, false, binding.pageToken) }
                },
                remember(actions, book, binding) {
                    { actions.onBookClick(book, true, binding.pageToken) }
                },
            )
        } else {
            if (spanCount == 1) {
                // Inside this branch a video result always has cols below 1, and only cols exactly
                // 0 flags the row as video.
                ExploreListItem(
                    book = book,
                    isVideo = cols == 0 && isVideo,
                    isInBookshelf = actions.isInBookshelf(book),
                    coverSlot = coverSlot,
                    onClick = remember(actions, book, binding) {
                        { actions.onBookClick(book, false, binding.pageToken) }
                    },
                    onLongClick = remember(actions, book, binding) {
                        { actions.onBookClick(book, true, binding.pageToken) }
                    }
                )
            } else {
                ExploreGridItem(
                    book = book,
                    isInBookshelf = actions.isInBookshelf(book),
                    coverSlot = coverSlot,
                    onClick = remember(actions, book, binding) {
                        { actions.onBookClick(book, false, binding.pageToken) }
                    },
                    onLongClick = remember(actions, book, binding) {
                        { actions.onBookClick(book, true, binding.pageToken) }
                    }
                )
            }
        }
    }
}
