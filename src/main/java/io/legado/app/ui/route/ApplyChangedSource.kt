/*
 * Moves the displayed book onto a new source by converting the old book, then shows the new book
 * and reloads it.
 */
package io.legado.app.ui.route

import io.legado.app.constant.AppLog
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.BookSource
import io.legado.app.help.book.changeSourceTo
import io.legado.app.ui.book.info.BookInfoScreenModel
import io.legado.app.ui.book.info.BookInfoUiEvent

/**
 * Moves the current book to the chosen source, logging any failure, then shows
 * and refreshes the new book.
 */
internal suspend fun applyChangedSource(
    screenModel: BookInfoScreenModel,
    newBook: Book,
    source: BookSource,
    errorLoadTocLabel: String,
    isSearchBook: Boolean,
    book: Book,
    toc: List<BookChapter>,
) {
    // A failed conversion is only logged, so the new book is still shown and refreshed.
    try {
        // Falls back to the book argument when the screen state holds no book yet.
        val oldBook = screenModel.state.value.book ?: book
        val inBookshelf = screenModel.state.value.inBookshelf
        oldBook.changeSourceTo(newBook, toc, inBookshelf)
    } catch (e: Throwable) {
        AppLog.put("换源失败\n${e.message}", e, true)
    }
    // The title is computed before dispatch so that ShowBook carries it.
    val title = screenModel.lastedTitleOf(newBook)
    screenModel.dispatch(BookInfoUiEvent.ShowBook(newBook, title))
    // The refresh runs after ShowBook and uses the new source with the same label and search flag.
    screenModel.refresh(
        book = newBook,
        bookSource = source,
        errorLoadTocLabel = errorLoadTocLabel,
        isSearchBook = isSearchBook,
    )
}
