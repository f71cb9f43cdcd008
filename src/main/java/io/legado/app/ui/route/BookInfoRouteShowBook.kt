/*
 * Looks up the navigated book's latest chapter title first, then dispatches both together to show
 * the book on the info screen.
 */
package io.legado.app.ui.route

import io.legado.app.data.entities.Book
import io.legado.app.ui.book.info.BookInfoScreenModel
import io.legado.app.ui.book.info.BookInfoUiEvent

internal suspend fun BookInfoRouteShowBook(
    screenModel: BookInfoScreenModel,
    navBook: Book,
) {
    val lasted = screenModel.lastedTitleOf(navBook)
    screenModel.dispatch(BookInfoUiEvent.ShowBook(navBook, lasted))
}
