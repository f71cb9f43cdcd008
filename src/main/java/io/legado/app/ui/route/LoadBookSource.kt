/*
 * Fetches the book source keyed by the book's origin from the app database; the result may be
 * null.
 */
package io.legado.app.ui.route

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookSource

internal suspend fun loadBookSource(book: Book): BookSource? =
    run { AppDbProviders.get().bookSourceDao.getBookSource(book.origin) }
