/*
 * Turns a book URL into a route to that book's info page, which add pushes onto the app navigator.
 */
package io.legado.app.ui.association

import io.legado.app.help.book.BookType
import io.legado.app.help.book.addType
import io.legado.app.model.webBook.WebBook
import io.legado.app.ui.root.AppNavigatorProviders
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.toRouteRef

/** Loads a book from its URL and opens its info page. */
internal object AddToBookshelfShared {
    suspend fun resolveRoute(bookUrl: String): AppRoute {
        // Blank URLs fail with an exception before any fetch starts.
        if (bookUrl.isBlank()) error("url不能为空")
        val book = WebBook.getBookInfoByUrlAwait(bookUrl)
        book.addType(BookType.notShelf)
        return AppRoute.BookInfo(book.toRouteRef())
    }

    suspend fun add(bookUrl: String) {
        // With no navigator, the safe call skips resolveRoute, so nothing is fetched.
        AppNavigatorProviders.getOrNull()?.push(resolveRoute(bookUrl))
    }
}
