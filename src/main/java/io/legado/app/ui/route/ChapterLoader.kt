/*
 * Queries the database for the given book's chapter at the reader's current chapter index,
 * yielding null when the DAO finds none.
 */
package io.legado.app.ui.route

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.ui.book.read.ReaderScreenModel

class ChapterLoader(
    private val book: Book,
    private val screenModel: ReaderScreenModel
) {
    suspend fun load(): BookChapter? =
        AppDbProviders.get().bookChapterDao.getChapter(
            book.bookUrl,
            screenModel.viewModel.durChapterIndex.value.toInt()
        )
}
