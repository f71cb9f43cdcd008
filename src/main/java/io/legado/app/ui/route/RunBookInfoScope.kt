/*
 * Passes every argument unchanged to bookInfoScopeBody inside a fresh coroutineScope. The call
 * suspends until that body and any children it starts in the new scope have finished, and a
 * failure in one of them cancels the others and is rethrown to the caller.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableState
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.Book
import io.legado.app.ui.book.info.BookInfoScreenModel
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.RouteEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * Runs the book info route's inner body inside its own coroutine scope.
 */
internal suspend fun runBookInfoScope(
    navigator: AppNavigator,
    screenModel: BookInfoScreenModel,
    book: Book,
    noGroupLabel: String,
    errorLoadTocLabel: String,
    isSearchBook: Boolean,
    bookSource: MutableState<BookSource?>,
    entry: RouteEntry,
    scope: CoroutineScope,
) = coroutineScope {
    // The named arguments map one-to-one, and the body's result becomes this function's return
    // value.
    bookInfoScopeBody(
        navigator = navigator,
        screenModel = screenModel,
        book = book,
        noGroupLabel = noGroupLabel,
        errorLoadTocLabel = errorLoadTocLabel,
        isSearchBook = isSearchBook,
        bookSource = bookSource,
        entry = entry,
        scope = scope,
    )
}
