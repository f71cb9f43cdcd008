/*
 * Saves a book's reversed chapter list by inserting those chapters into the chapter table.
 */
package io.legado.app.ui.route

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.help.book.isNotShelf

internal suspend fun reverseChapterList(curBook: Book, reversed: List<BookChapter>) {
    val db = AppDbProviders.get()
    // Nothing is written for books that are not on the shelf.
    if (curBook.isNotShelf) return
    db.bookChapterDao.insert(*reversed.toTypedArray())
}
