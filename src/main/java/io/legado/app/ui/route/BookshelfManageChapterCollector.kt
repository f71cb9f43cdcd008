/*
 * Handles (Book, BookChapter) pair events by recording the chapter URL in the view model's
 * per-book cached-chapter entry and bumping the book's tick so its row recomposes; any other
 * payload shape is dropped.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.snapshots.SnapshotStateMap
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.ui.book.manage.BookshelfManageViewModelShared
import kotlinx.coroutines.flow.FlowCollector

internal class BookshelfManageChapterCollector(
    private val manageVm: BookshelfManageViewModelShared,
    private val bookTicks: SnapshotStateMap<String, Int>,
) : FlowCollector<Any> {
    override suspend fun emit(payload: Any) {
        val pair = payload as? Pair<*, *> ?: return
        val book = pair.first as? Book ?: return
        val ch = pair.second as? BookChapter ?: return
        // Adds only if an entry already exists for this book; none is created here, but the tick
        // below still increments.
        manageVm.cacheChapters[book.bookUrl]?.add(ch.url)
        bookTicks[book.bookUrl] = (bookTicks[book.bookUrl] ?: 0) + 1
    }
}
