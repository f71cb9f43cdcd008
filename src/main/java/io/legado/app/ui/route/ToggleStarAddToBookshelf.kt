/*
 * Suspending wrapper that passes the book to RssHelp.addToBookshelf.
 */
package io.legado.app.ui.route

import io.legado.app.data.entities.Book
import io.legado.app.model.rss.RssHelp

suspend fun toggleStarAddToBookshelf(book: Book) {
    RssHelp.addToBookshelf(book)
}
