/*
 * Emits every stored chapter of one book, looked up by its URL, into a flow collector in DAO
 * order.
 */
package io.legado.app.service

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import kotlinx.coroutines.flow.FlowCollector

class BookChapterFlow(private val book: Book) {

    suspend fun emitChapters(collector: FlowCollector<BookChapter>) {
        val bookChapterDao = AppDbProviders.get().bookChapterDao
        // The whole list is loaded before emitting; an empty list emits nothing.
        val chapterList = bookChapterDao.getChapterList(book.bookUrl)
        for (chapter in chapterList) {
            collector.emit(chapter)
        }
    }
}
