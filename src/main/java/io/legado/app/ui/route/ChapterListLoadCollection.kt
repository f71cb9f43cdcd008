/*
 * Passes each book from the chapter list load event to the view model to load its chapters.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.read.ReadBookEvents
import io.legado.app.ui.book.read.ReaderScreenModel

internal suspend fun collectLoadChapterList(screenModel: ReaderScreenModel) {
    ReadBookEvents.loadChapterList.collect { book ->
        screenModel.viewModel.loadChapterList(book)
    }
}
