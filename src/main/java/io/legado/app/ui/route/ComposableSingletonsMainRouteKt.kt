/*
 * Cover rendering on the main screen is forwarded to the composable held by localBookCoverSlot,
 * which is read through .current at composition time.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.legado.app.data.entities.Book
import io.legado.app.ui.bookshelf.localBookCoverSlot

/** Shared composable lambdas used by MainRoute. */
object ComposableSingletonsMainRouteKt {

    /**
     * All four arguments pass through in the same order. The tick is handed on untouched, so the
     * slot decides what a change in it means.
     */
    internal val bookshelfCoverSlot: @Composable (Book, Modifier, Boolean, Int) -> Unit = { b: Book, m: Modifier, isVideoCover: Boolean, tick: Int ->
        localBookCoverSlot.current(b, m, isVideoCover, tick)
    }

    /**
     * The body is identical to the lambda above, but this is a separate instance,
     * so each call site keeps its own identity in the composition.
     */
    internal val homeCoverSlot: @Composable (Book, Modifier, Boolean, Int) -> Unit = { b: Book, m: Modifier, isVideoCover: Boolean, tick: Int ->
        localBookCoverSlot.current(b, m, isVideoCover, tick)
    }
}
