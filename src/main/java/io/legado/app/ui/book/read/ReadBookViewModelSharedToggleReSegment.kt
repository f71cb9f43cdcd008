/*
 * Uses the reader's current chapter index, converted to Int, as the chapter to reload once the
 * config is stored.
 */
package io.legado.app.ui.book.read

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book

/** Persists the read config and reloads the current chapter. */
suspend fun ReadBookViewModelShared.toggleReSegmentUpdate(book: Book) {
    AppDbProviders.get().bookDao.updateReadConfig(book.bookUrl, book.config)
    loadChapter(readBook.durChapterIndex.value)
}
