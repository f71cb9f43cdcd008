/*
 * Removes the book's database row, then tags the same in-memory object.
 */
package io.legado.app.ui.book.read

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.help.book.BookType
import io.legado.app.help.book.addType

/** Deletes the book from the database and then marks it with [BookType.notShelf]. */
class OnClearedLambda(private val book: Book) {
    suspend fun invokeSuspend() {
        AppDbProviders.get().bookDao.delete(book)
        // Runs only once delete has returned; if delete throws, the book keeps its earlier type
        // flags.
        book.addType(BookType.notShelf)
    }
}
