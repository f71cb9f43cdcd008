/*
 * Switches off the source recorded in book.origin through the book source DAO, in one suspending
 * call.
 */
package io.legado.app.ui.book.read

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book

/** Disables the book source the book was loaded from, if it still exists. */
class DisableSourceLambda(private val book: Book) {
    suspend fun invokeSuspend() {
        val sourceDao = AppDbProviders.get().bookSourceDao
        // When the lookup returns null, no update is issued and the call does nothing.
        sourceDao.getBookSource(book.origin)?.let {
            it.enabled = false
            sourceDao.update(it)
        }
    }
}
