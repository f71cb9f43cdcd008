/*
 * Deletes one chapter's stored content if the index resolves, clears the laid-out chapter, then
 * reloads it. An unresolved index still reloads, without deleting anything.
 */
package io.legado.app.ui.book.read

import io.legado.app.data.entities.Book
import io.legado.app.help.book.BookStorageProviders
import io.legado.app.model.chapter.resolveChapter

/** 重新获取章节：删除该章缓存正文后重新加载。 */
internal suspend fun ReadBookViewModelShared.refreshChapter(book: Book, index: Int) {
    val chapterList = readBook.chapterList.value
    resolveChapter(book, index, chapterList)?.let {
        BookStorageProviders.get().delContent(book, it)
    }
    synchronized(syncLock) { processedContentCache.remove(index) }
    readBook.clearTextChapter()
    loadContent(index)
}
