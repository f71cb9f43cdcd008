/*
 * Reads on from another source: the enabled sources (other than the book's) are searched in
 * order for the same name and author, and the first whose table of contents loads takes over.
 */
package io.legado.app.ui.book.read

import io.legado.app.data.AppDbProviders
import io.legado.app.model.webBook.WebBook
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.filterNotNull

suspend fun ReaderScreenModel.autoChangeSource() {
    val book = currentBook ?: return
    autoChangeSourceStart(this)
    try {
        val parts = AppDbProviders.get().bookSourceDao.allEnabledPart().filter { it.bookSourceUrl != book.origin }
        val found = autoChangeSourceSearch(parts).map { src ->
            runCatching {
                val hit = WebBook.searchBook(src, book.name).firstOrNull { it.name == book.name && it.author == book.author }
                    ?: return@runCatching null
                val newBook = WebBook.getBookInfo(src, hit.toBook())
                Triple(newBook, WebBook.getChapterList(src, newBook), src).takeIf { it.second.isNotEmpty() }
            }.getOrNull()
        }.filterNotNull().firstOrNull()
        if (found == null) autoChangeSourceEmpty() else autoChangeSourceApply(this, found)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        autoChangeSourceError(e)
    } finally {
        autoChangeSourceCompletion(this)
    }
}
