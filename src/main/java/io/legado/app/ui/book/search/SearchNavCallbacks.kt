/*
 * Opens a bookshelf book from the search results: its reader, or with detail its info page.
 */
package io.legado.app.ui.book.search

import io.legado.app.data.entities.Book
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.NavOptions
import io.legado.app.ui.root.toReadRoute
import io.legado.app.ui.root.toRouteRef

internal class SearchNavCallbacks(private val navigator: AppNavigator) {
    fun onBookClick(book: Book, detail: Boolean = false, pageToken: String? = null) = navigator.push(
        if (detail) AppRoute.BookInfo(book.toRouteRef()) else book.toReadRoute(),
        options = NavOptions(pageToken),
    )
}
