/*
 * Wraps a book in a no-argument factory that builds a fresh BookInfoScreenModel for it on each
 * call.
 */
package io.legado.app.ui.route

import io.legado.app.data.entities.Book
import io.legado.app.ui.book.info.BookInfoScreenModel
import io.legado.app.ui.root.ScreenModel

internal class BookInfoScreenModelFactory(private val book: Book) : () -> ScreenModel {
    override fun invoke(): ScreenModel = BookInfoScreenModel(book)
}
