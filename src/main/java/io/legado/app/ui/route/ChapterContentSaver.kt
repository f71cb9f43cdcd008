/*
 * Writes replacement chapter text through the book storage provider, then asks the reader view
 * model to refresh the current chapter.
 */
package io.legado.app.ui.route

import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.help.book.BookStorageProviders
import io.legado.app.ui.book.read.ReaderScreenModel
import io.legado.app.ui.root.RouteResultPayload

class ChapterContentSaver(
    private val screenModel: ReaderScreenModel,
    private val book: Book,
    private val chapter: BookChapter,
    private val result: RouteResultPayload.ChangeChapterContent
) {
    suspend fun save() {
        // Storage failures are swallowed, so the refresh below runs whether or not the text was
        // saved.
        runCatching {
            BookStorageProviders.get().saveText(book, chapter, result.content)
        }
        screenModel.viewModel.refreshCurrentChapter()
    }
}
