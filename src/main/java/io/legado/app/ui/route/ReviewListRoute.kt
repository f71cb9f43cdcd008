/*
 * The review list as a full screen (AppRoute.ReviewList), opened where no reader dialog hosts it.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.ScreenModelStore
import io.legado.app.ui.root.asBook

/**
 * Shows the review list for the book, chapter and paragraph carried by the route, and closing it
 * pops this entry off the navigator.
 */
@Composable
fun ReviewListRoute(entry: RouteEntry, navigator: AppNavigator, @Suppress("UNUSED_PARAMETER") store: ScreenModelStore) {
    // The cast throws if the entry holds any other route type, so this function must be registered
    // only for AppRoute.ReviewList.
    val route = entry.route as AppRoute.ReviewList
    // The Book is rebuilt only when the route value changes, not on every recomposition.
    val book = remember(route) { route.book.asBook() }
    ReviewListContent(book, route.chapter, route.paragraphIndex, onDismiss = { navigator.pop() })
}

/**
 * Serializable holder for a review list's inputs; the chapter and the parent review may be null,
 * and the book and paragraph index are always present.
 */
@kotlinx.serialization.Serializable
data class ReviewListDialogPayload(
    val book: io.legado.app.data.entities.Book,
    val chapter: io.legado.app.data.entities.BookChapter?,
    val paragraphIndex: Int,
    val parentReview: io.legado.app.data.entities.Review?,
)
