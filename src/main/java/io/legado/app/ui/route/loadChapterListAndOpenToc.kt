/*
 * Suspends until the screen model has a chapter list for the book, then opens the table of
 * contents.
 */
package io.legado.app.ui.route

import io.legado.app.data.entities.Book
import io.legado.app.ui.book.audio.AudioPlayScreenModel

/** VM ensureChapterList, 完成后打开 TOC sheet. */
private suspend fun loadChapterListAndOpenToc(
    screenModel: AudioPlayScreenModel,
    book: Book,
    openToc: () -> Unit,
) {
    screenModel.ensureChapterList(book)
    // Skipped if ensureChapterList throws.
    openToc()
}
