/*
 * Boots a book-detail screen model once. It looks up the source and any stored copy on the IO
 * dispatcher and sends shelf, book, group and word-count events. It then refreshes, loads the toc
 * or shows stored chapter titles. Caller cancellation also cancels the load and re-arms the boot.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableState
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookSource
import io.legado.app.help.book.BookType
import io.legado.app.help.book.addType
import io.legado.app.help.book.isLocal
import io.legado.app.help.book.isRss
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.ui.book.info.BookInfoScreenModel
import io.legado.app.ui.book.info.BookInfoUiEvent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun bootBookInfo(
    screenModel: BookInfoScreenModel,
    scope: CoroutineScope,
    book: Book,
    isSearchBook: Boolean,
    noGroupLabel: String,
    errorLoadTocLabel: String,
    bookSourceState: MutableState<BookSource?>
) {
    // The bootStarted flag turns repeated calls into no-ops until a cancellation clears it below.
    if (screenModel.bootStarted) return
    screenModel.bootStarted = true
    val loadJob = scope.launch(ioDispatcher) {
        val db = AppDbProviders.get()
        // Local books skip the source lookup, so bookSourceState becomes null for them.
        val source = if (book.isLocal) null else db.bookSourceDao.getBookSource(book.origin)
        bookSourceState.value = source
        // Falls back to a name-and-author match when no stored book has this URL.
        val existingBook = db.bookDao.getBook(book.bookUrl) ?: db.bookDao.getBook(book.name, book.author)
        // For search results only a stored copy from the same origin counts as shelved; otherwise
        // only an exact URL match does.
        val inBookShelf = if (isSearchBook) {
            existingBook?.origin == book.origin
        } else {
            db.bookDao.getBook(book.bookUrl) != null
        }
        screenModel.dispatch(BookInfoUiEvent.UpdateBookshelf(inBookShelf))
        if (isSearchBook && existingBook != null && existingBook.origin != book.origin) book.addType(BookType.notShelf)
        // A same-origin stored copy replaces the passed book, so its stored fields drive every
        // later step.
        val effectiveBook = if (isSearchBook && existingBook?.origin == book.origin) existingBook else book
        if (effectiveBook.isRss) {
            effectiveBook.tocUrl = effectiveBook.bookUrl
            effectiveBook.bookUrl = "data:"
        }
        // ShowBook is sent only when the book was swapped or its URLs were rewritten just above.
        if (effectiveBook !== book || effectiveBook.isRss) {
            screenModel.dispatch(BookInfoUiEvent.ShowBook(effectiveBook, screenModel.lastedTitleOf(effectiveBook)))
        }
        // A failed group lookup yields an empty string, which is then shown as noGroupLabel.
        val groupName = runCatching { db.bookGroupDao.getGroupNames(effectiveBook.group).joinToString(",") }.getOrDefault("")
        screenModel.dispatch(BookInfoUiEvent.UpdateGroup(groupName.ifEmpty { noGroupLabel }))
        screenModel.dispatch(BookInfoUiEvent.UpdateWordCount(screenModel.wordCountTextOf(effectiveBook)))
        // An empty toc URL goes to refresh; an unshelved or zero-chapter book reloads the toc;
        // otherwise stored chapters are used, with a reload if none exist.
        if (effectiveBook.tocUrl.isEmpty()) {
            screenModel.refresh(
                effectiveBook,
                source,
                errorLoadTocLabel,
                inBookshelf = inBookShelf,
                isSearchBook = isSearchBook
            )
        } else if (!inBookShelf || effectiveBook.totalChapterNum == 0) {
            screenModel.loadToc(effectiveBook, source, errorLoadTocLabel)
        } else {
            val chapters = db.bookChapterDao.getChapterList(effectiveBook.bookUrl)
            if (chapters.isEmpty()) {
                screenModel.loadToc(effectiveBook, source, errorLoadTocLabel)
            } else {
                screenModel.chapters = chapters
                screenModel.dispatch(BookInfoUiEvent.UpdateToc(effectiveBook.durChapterTitle ?: "", screenModel.lastedTitleOf(effectiveBook)))
            }
        }
    }
    try {
        loadJob.join()
    } catch (throwable: CancellationException) {
        // Cancelling the job and clearing the flag lets a later call boot again from scratch.
        loadJob.cancel()
        screenModel.bootStarted = false
        throw throwable
    }
}
