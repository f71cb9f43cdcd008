/*
 * Saves chapter content through the storage provider and then refreshes the current chapter. The
 * refresh always runs, even if the save fails.
 */
package io.legado.app.ui.route

import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.help.book.BookStorageProviders
import io.legado.app.ui.book.read.ReaderScreenModel

class ChapterContentSaver(
    private val screenModel: ReaderScreenModel,
    private val book: Book,
    private val chapter: BookChapter,
    private val content: String,
) {
    suspend operator fun invoke() {
        // Unlike ChapterReloader, this saves on the caller's coroutine context, and a thrown
        // exception is captured and dropped.
        runCatching {
            val provider = BookStorageProviders.get()
            provider.saveText(book, chapter, content)
        }
        screenModel.viewModel.refreshCurrentChapter()
    }
}
