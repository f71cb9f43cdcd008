/*
 * Opens the login screen for the book's source, passing its origin and the source value currently
 * held.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableState
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookSource
import io.legado.app.help.showSourceLogin

internal suspend fun openSourceLogin(
    book: Book,
    source: MutableState<BookSource>,
) = run {
    showSourceLogin(book.origin, source.value)
}
