/*
 * Writes the book to the database, posts a page-animation config change, then reloads the chapter
 * at the view model's current chapter index.
 */
package io.legado.app.ui.route

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.ui.book.read.ReadBookEvents
import io.legado.app.ui.book.read.ReadConfigChange
import io.legado.app.ui.book.read.ReaderScreenModel

class UpdateBookAndReloadChapter(private val screenModel: ReaderScreenModel, private val book: Book) {
    
    suspend fun run() {
        // runCatching swallows any failure of the database update, so the event and the chapter
        // reload still run.
        runCatching { AppDbProviders.get().bookDao.update(book) }
        ReadBookEvents.postConfig(ReadConfigChange.PAGE_ANIM)
        screenModel.viewModel.loadChapter(screenModel.viewModel.durChapterIndex.value)
    }
}
