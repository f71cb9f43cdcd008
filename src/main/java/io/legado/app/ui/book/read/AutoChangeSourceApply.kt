/*
 * Unpacks book, chapter list and source from the triple and passes them to changeTo in source,
 * book, toc order.
 */
package io.legado.app.ui.book.read

import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.BookSource

fun autoChangeSourceApply(model: ReaderScreenModel, triple: Triple<Book, List<BookChapter>, BookSource>) {
    val book = triple.first
    val toc = triple.second
    val source = triple.third
    model.changeTo(source, book, toc)
}
