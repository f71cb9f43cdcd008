/*
 * Saves edited chapter text and then reloads the reader's current chapter. The save runs on the IO
 * dispatcher, and the reload starts only after it finishes.
 */
package io.legado.app.ui.route

import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.ui.book.read.ReaderScreenModel
import kotlinx.coroutines.withContext

class ChapterReloader(
    private val screenModel: ReaderScreenModel,
    private val book: Book,
    private val chapter: BookChapter,
    private val edited: String,
) {
    suspend operator fun invoke() {
        // A failed save is ignored; the chapter is reloaded either way.
        runCatching {
            // Switching to ioDispatcher keeps storage work off the caller's thread; withContext
            // suspends until the save is done.
            withContext(ioDispatcher) {
                ChapterTextSaver(book, chapter, edited)()
            }
        }
        // The index is read when this line runs, so it is the reader's current chapter rather than
        // chapter's own index.
        screenModel.viewModel.loadChapter(
            screenModel.viewModel.durChapterIndex.value,
            reloadFromCache = true,
        )
    }
}
