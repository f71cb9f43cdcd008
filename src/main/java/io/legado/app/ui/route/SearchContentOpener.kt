/*
 * Opens the content search screen by pushing a SearchContent route, tagged "search_content", built
 * from the screen model's saved search state and the book.
 */
package io.legado.app.ui.route

import io.legado.app.data.entities.Book
import io.legado.app.ui.book.read.ReaderScreenModel
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.toRouteRef

class SearchContentOpener(private val navigator: AppNavigator) : (ReaderScreenModel, Book, String?) -> Unit {
    
    override fun invoke(model: ReaderScreenModel, book: Book, word: String?) {
        // A non-null word replaces the model's stored query; when word is null, the stored query
        // is searched again, and the saved result index is passed either way.
        navigator.push(
            AppRoute.SearchContent(
                model.searchResultIndex,
                word ?: model.searchContentQuery,
                // Reuse the previous results only if they belong to the current search query
                model.searchResultList?.takeIf { it.firstOrNull()?.query == (word ?: model.searchContentQuery) },
                book.toRouteRef()
            ),
            "search_content"
        )
    }
}
