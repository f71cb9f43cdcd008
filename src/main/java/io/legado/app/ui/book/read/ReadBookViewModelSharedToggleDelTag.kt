/*
 * Saves the book's read config to the database, then refreshes all displayed content.
 */
package io.legado.app.ui.book.read

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book

suspend fun ReadBookViewModelShared.toggleDelTagUpdate(book: Book) {
    AppDbProviders.get().bookDao.updateReadConfig(book.bookUrl, book.config)
    refreshContentAll()
}
