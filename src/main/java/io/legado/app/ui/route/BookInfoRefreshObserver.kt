/*
 * Runs the book info refresh again each time a string is posted on the "refreshBookInfo" bus
 * channel. It returns Nothing, so it suspends until its coroutine is cancelled.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableState

import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookSource
import io.legado.app.ui.book.info.BookInfoScreenModel
import io.legado.app.utils.FlowBus

internal suspend fun observeRefreshBookInfo(
    screenModel: BookInfoScreenModel,
    book: Book,
    errorLoadTocLabel: String,
    isSearchBook: Boolean,
    bookSourceState: MutableState<BookSource?>,
): Nothing {
    FlowBus.with<String>("refreshBookInfo").collect {
        // The book and bookSourceState are read for each event, so every refresh uses the latest
        // values.
        val current = screenModel.state.value.book ?: book
        screenModel.refresh(
            book = current,
            bookSource = bookSourceState.value,
            errorLoadTocLabel = errorLoadTocLabel,
            isSearchBook = isSearchBook,
        )
    }
}
