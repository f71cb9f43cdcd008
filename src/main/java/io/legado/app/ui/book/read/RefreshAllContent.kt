/*
 * Clears stored and in-memory caches and the laid-out chapter, then reloads the window around the
 * current chapter with the position reset.
 */
package io.legado.app.ui.book.read

import io.legado.app.data.entities.Book
import io.legado.app.help.book.BookStorageProviders

/** 全部重新获取：清理存储与内存缓存，重建正文。 */
internal suspend fun ReadBookViewModelShared.refreshAllContent(book: Book) {
    BookStorageProviders.get().clearCache(book)
    synchronized(syncLock) { processedContentCache.clear() }
    readBook.clearTextChapter()
    loadChapterWindow(readBook.durChapterIndex.value, resetPos = true)
}
