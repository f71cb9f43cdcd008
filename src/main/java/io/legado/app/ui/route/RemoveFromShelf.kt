/*
 * Removes the given book from the bookshelf through the RSS helper.
 */
package io.legado.app.ui.route

import io.legado.app.data.entities.Book
import io.legado.app.model.rss.RssHelp

internal suspend fun removeFromShelf(book: Book) =
    run {
        RssHelp.removeFromBookshelf(book)
    }
