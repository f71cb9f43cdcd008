/*
 * These lambdas route book-cover drawing on the explore screen to whatever composable
 * localBookCoverSlot currently provides, so the renderer can be swapped higher in the tree. One
 * lambda forwards a Book unchanged. The other first converts a SearchBook into a cover Book.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.SearchBook
import io.legado.app.ui.bookshelf.localBookCoverSlot
import io.legado.app.ui.bookshelf.toCoverBook

/** Shared composable lambdas used by ExploreShowRoute. */
object `ComposableSingletons$ExploreShowRouteKt` {

    internal val `lambda$46820733`: @Composable (Book, Modifier, Boolean, Int) -> Unit = composableLambdaInstance(
        key = 46820733,
        tracked = false,
        @Composable { b: Book, modifier: Modifier, isVideoCover: Boolean, coverReloadTick: Int ->
            localBookCoverSlot.current(b, modifier, isVideoCover, coverReloadTick)
        },
    ) as @Composable (Book, Modifier, Boolean, Int) -> Unit

    /**
     * The argument order differs from the slot's: isVideoStyle goes third and the reload tick is
     * fixed at 0. Search results therefore never signal a cover reload.
     */
    internal val `lambda$-1895923316`: @Composable (SearchBook, Boolean, Boolean, Modifier) -> Unit = composableLambdaInstance(
        key = -1895923316,
        tracked = false,
        @Composable { book: SearchBook, inBookshelf: Boolean, isVideoStyle: Boolean, modifier: Modifier ->
            localBookCoverSlot.current(
                remember(book, inBookshelf) {
                    // This is keyed on book and inBookshelf, so toCoverBook reruns only when
                    // either changes. For example, flipping inBookshelf from false to true builds
                    // a fresh cover Book, while recompositions with the same pair reuse the old
                    // one.
                    book.toCoverBook(inBookshelf)
                },
                modifier,
                isVideoStyle,
                0,
            )
        },
    ) as @Composable (SearchBook, Boolean, Boolean, Modifier) -> Unit
}
