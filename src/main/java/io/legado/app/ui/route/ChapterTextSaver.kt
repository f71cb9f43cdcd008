/*
 * Persists edited chapter text through the storage provider returned by BookStorageProviders; any
 * exception from saveText reaches the caller.
 */
package io.legado.app.ui.route

import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.help.book.BookStorageProviders

class ChapterTextSaver(
    private val book: Book,
    private val chapter: BookChapter,
    private val edited: String,
) {
    operator fun invoke() {
        BookStorageProviders.get().saveText(book, chapter, edited)
    }
}
