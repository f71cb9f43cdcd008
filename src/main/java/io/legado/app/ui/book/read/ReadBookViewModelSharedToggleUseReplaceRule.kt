/*
 * Runs three steps in a fixed order (rule refresh, config save, chapter reload), so the reload
 * always comes after both updates it may depend on.
 */
package io.legado.app.ui.book.read

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.help.book.ContentProcessorProviders

/** Refreshes replace rules, persists the read config and reloads the current chapter. */
suspend fun ReadBookViewModelShared.toggleUseReplaceRuleUpdate(book: Book) {
    ContentProcessorProviders.get().upReplaceRules()
    AppDbProviders.get().bookDao.updateReadConfig(book.bookUrl, book.config)
    loadChapter(readBook.durChapterIndex.value)
}
