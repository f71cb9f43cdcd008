/*
 * Fetches one chapter's saved text from the shared book storage provider, for the given book.
 */
package io.legado.app.ui.book.read

import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.help.book.BookStorageProviders

/** Reads the stored content of the chapter. */
class LoadCachedContentLambda(private val book: Book, private val chapter: BookChapter) {
    suspend fun invokeSuspend(): String? {
        // The result passes straight through, so a null or an exception from getContent reaches
        // the caller unchanged.
        return BookStorageProviders.get().getContent(book, chapter)
    }
}
