/*
 * Wraps a suspending bookshelf update so it can run later with the book, chapters and optional
 * callback all fixed at construction time.
 */
package io.legado.app.ui.book.read

import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.help.book.toggleBookshelfCore

/** Runs toggleBookshelfCore for the book and its chapters, then calls [success] if given. */
class AddToBookshelfLambda(private val book: Book, private val chapters: List<BookChapter>, private val success: (() -> Unit)?) {
    suspend fun invokeSuspend() {
        book.toggleBookshelfCore(false, chapters)
        // Runs only after toggleBookshelfCore returns normally; if that call throws, the callback
        // is skipped.
        success?.invoke()
    }
}
