/*
 * Persists books: saveBook only updates, while upsertBook clears a type flag and then updates or
 * inserts depending on whether its bookUrl is already stored.
 */
package io.legado.app.ui.route

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.help.book.BookType
import io.legado.app.help.book.removeType

internal suspend fun saveBook(b: Book) {
    AppDbProviders.get().bookDao.update(b)
}

internal suspend fun upsertBook(b: Book) {
    b.removeType(BookType.notShelf)
    val db = AppDbProviders.get()
    if (db.bookDao.has(b.bookUrl)) {
        db.bookDao.update(b)
    } else {
        db.bookDao.insert(b)
    }
}
