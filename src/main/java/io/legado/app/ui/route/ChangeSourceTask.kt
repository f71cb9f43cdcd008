/*
 * Moves the audio player's current book onto a new source by migrating the shared book to newBook
 * and its chapter list. It then points the shared player state at the new source, chapters and
 * book. Finally it tells the screen model whether the new book counts as on the shelf.
 */
package io.legado.app.ui.route

import io.legado.app.constant.AppLog
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.BookSource
import io.legado.app.help.book.changeSourceTo
import io.legado.app.help.book.isNotShelf
import io.legado.app.model.AudioPlayShared
import io.legado.app.ui.book.audio.AudioPlayScreenModel
import io.legado.app.ui.book.audio.AudioPlayUiEvent

class ChangeSourceTask(
    private val source: BookSource,
    private val toc: List<BookChapter>,
    private val newBook: Book,
    private val screenModel: AudioPlayScreenModel,
) {
    suspend fun run() {
        // A migration failure is only logged, and the steps below still run. The player therefore
        // switches to the new source even if the old book was not updated.
        try {
            val oldBook = AudioPlayShared.book
            if (oldBook != null) {
                oldBook.changeSourceTo(
                    newBook,
                    toc,
                    AudioPlayShared.inBookshelf,
                )
            }
        } catch (e: Throwable) {
            AppLog.put("换源失败\n$e", e, true)
        }
        AudioPlayShared.bookSource = source
        AudioPlayShared.chapterList = toc
        // The source and chapter list are set first, so resetData already sees the new source and
        // chapters.
        AudioPlayShared.resetData(newBook)
        screenModel.dispatch(
            AudioPlayUiEvent.UpdateInShelf(!newBook.isNotShelf),
        )
    }
}
