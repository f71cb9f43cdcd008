/*
 * Moves the current audio book to a new source and chapter list, stops playback, and replaces this
 * route with the new book's read route.
 */
package io.legado.app.ui.route

import io.legado.app.constant.AppLog
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.help.book.changeSourceTo
import io.legado.app.model.AudioPlayShared
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.toReadRoute

internal suspend fun changeAudioBookSource(
    navigator: AppNavigator,
    newBook: Book,
    toc: List<BookChapter>,
) {
    // Failures are logged, not rethrown, so playback still stops and navigation still happens when
    // the switch fails.
    runCatching {
        // With no current book, the switch is skipped but the later stop and replace still run.
        val book = AudioPlayShared.book ?: return@runCatching
        book.changeSourceTo(newBook, toc, AudioPlayShared.inBookshelf)
    }.onFailure {
        AppLog.put("换源失败\n$it", it, true)
    }
    AudioPlayShared.stop()
    navigator.replace(newBook.toReadRoute())
}
