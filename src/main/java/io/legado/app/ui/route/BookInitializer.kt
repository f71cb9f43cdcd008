/*
 * Writes the book to the database and then opens it in the reader at its stored chapter index.
 */
package io.legado.app.ui.route

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.ui.book.read.ReaderScreenModel

class BookInitializer(
    private val screenModel: ReaderScreenModel,
    private val book: Book,
) {
    suspend operator fun invoke() {
        // A failed update is ignored, and initBook still runs.
        runCatching { AppDbProviders.get().bookDao.update(book) }
        screenModel.initBook(book, book.durChapterIndex)
    }
}
