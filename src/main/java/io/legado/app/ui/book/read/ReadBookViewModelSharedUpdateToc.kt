/*
 * Rebuilds a book's table of contents from its source after clearing the file-book handler and,
 * for EPUB, its storage cache. An empty result only posts an error and keeps the current list.
 */
package io.legado.app.ui.book.read

import io.legado.app.data.entities.Book
import io.legado.app.help.book.BookStorageProviders
import io.legado.app.help.book.isEpub
import io.legado.app.help.i18n.AppStringKey
import io.legado.app.help.i18n.appString
import io.legado.app.model.fileBook.FileBookProviders

suspend fun ReadBookViewModelShared.updateTocUpdate(book: Book) {
    FileBookProviders.get().getHandler(book).clear()
    if (book.isEpub) BookStorageProviders.get().clearCache(book)
    val tocList = loadChapterListFromSource(book)
    if (tocList.isEmpty()) {
        readBook.upMsg(appString(AppStringKey.error_load_toc))
        return
    }
    readBook.updateChapterList(tocList)
    // Processed content and the current text chapter are dropped so nothing built from the old
    // chapter list is reused.
    synchronized(syncLock) { processedContentCache.clear() }
    readBook.clearTextChapter()
    readBook.upMsg(null)
    loadChapterWindow(readBook.durChapterIndex.value, applyPageIndex = true)
}
