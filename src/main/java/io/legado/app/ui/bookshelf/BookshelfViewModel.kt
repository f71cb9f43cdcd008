/*
 * The bookshelf's data: the shown groups, each open group's sorted books (root -100L: the books in
 * no shown group), and the table-of-contents updates of web books with the URLs being updated.
 */
package io.legado.app.ui.bookshelf

import io.legado.app.constant.AppLog
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookGroup
import io.legado.app.help.book.isLocal
import io.legado.app.help.config.AppConfigProviders
import io.legado.app.model.webBook.WebBook
import io.legado.app.ui.root.ScreenModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class BookshelfViewModel : ScreenModel {
    /**
     * A SupervisorJob keeps one failed group collector or table-of-contents update from cancelling
     * the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val db get() = AppDbProviders.get()
    /**
     * One collecting job per group id, read and written only inside synchronized(groupJobs) in
     * selectGroup and releaseGroupFlow.
     */
    private val groupJobs = HashMap<Long, Job>()

    /**
     * Eagerly starts collecting when the model is built, so the list is empty only until the first
     * emission.
     */
    val bookGroups: StateFlow<List<BookGroup>> = db.bookGroupDao.flowShow().stateIn(scope, SharingStarted.Eagerly, emptyList())
    /**
     * The latest sorted list of each group id that has been selected; an entry stays after its
     * group is released.
     */
    private val _booksCache = MutableStateFlow<Map<Long, List<Book>>>(emptyMap())
    val booksCache: StateFlow<Map<Long, List<Book>>> = _booksCache

    /** Books whose table of contents is being fetched. */
    private val _refreshingUrls = MutableStateFlow<Set<String>>(emptySet())
    val refreshingUrls: StateFlow<Set<String>> = _refreshingUrls

    /** Books waiting for their turn to be updated. */
    private val _engineUpTocUrls = MutableStateFlow<Set<String>>(emptySet())
    val engineUpTocUrls: StateFlow<Set<String>> = _engineUpTocUrls

    /**
     * Returns at once while the group's job is still active, so selecting the group on each visit
     * starts no second collector; a cancelled or finished job is replaced.
     */
    fun selectGroup(groupId: Long) = synchronized(groupJobs) {
        if (groupJobs[groupId]?.isActive == true) return@synchronized
        val books = if (groupId == ROOT) {
            // The root takes the books that share no bit with any shown group: shown groups 1 and
            // 4 give the mask 5, so a book in group 2 or 0 is kept and one in group 6 is not.
            combine(db.bookDao.flowAll(), db.bookGroupDao.flowShow()) { books, groups ->
                val shown = groups.fold(0L) { acc, g -> acc or g.groupId }
                sortBooks(books.filter { it.group and shown == 0L }, -1)
            }
        } else {
            // The group list is combined in as well, so a change of this group's bookSort re-sorts
            // its books; a group not found falls back to -1, the bookshelf setting.
            combine(db.bookDao.flowByGroup(groupId), db.bookGroupDao.flowAll()) { books, groups ->
                sortBooks(books, groups.firstOrNull { it.groupId == groupId }?.bookSort ?: -1)
            }
        }
        // update replaces only this group's entry, so collectors of other groups writing at the
        // same time lose nothing.
        groupJobs[groupId] = scope.launch { books.collect { list -> _booksCache.update { it + (groupId to list) } } }
    }

    /** Stops following a group left by the user; its last list stays for a quick return. */
    fun releaseGroupFlow(groupId: Long) = synchronized(groupJobs) { groupJobs.remove(groupId)?.cancel() }

    /** Updates the tables of contents of the web books among [books], a few at a time. */
    fun upToc(books: List<Book>) {
        // Books already queued or refreshing are skipped, so pressing refresh again does not fetch
        // a book twice.
        val busy = _refreshingUrls.value + _engineUpTocUrls.value
        val todo = books.filter { !it.isLocal && it.canUpdate && it.bookUrl !in busy }
        if (todo.isEmpty()) return
        // Marked as queued before any launch, so a call made in between sees these books as busy.
        _engineUpTocUrls.update { it + todo.map(Book::bookUrl) }
        // A new semaphore per call: at most threadCount, capped at 8, updates of this call run at
        // once.
        val permits = Semaphore(AppConfigProviders.get().threadCount.coerceAtMost(8))
        todo.forEach { book ->
            scope.launch {
                permits.withPermit {
                    // A book moves from queued to refreshing only when it gets a permit.
                    _engineUpTocUrls.update { it - book.bookUrl }
                    _refreshingUrls.update { it + book.bookUrl }
                    try {
                        updateToc(book)
                    } catch (e: Exception) {
                        AppLog.put("${book.name}: ${e.localizedMessage}", e)
                    } finally {
                        // Removed in finally, so the book's spinner stops even when the update
                        // fails.
                        _refreshingUrls.update { it - book.bookUrl }
                    }
                }
            }
        }
    }

    private suspend fun updateToc(shelfBook: Book) {
        // Without its source the book is left as it is.
        val source = db.bookSourceDao.getBookSource(shelfBook.origin) ?: return
        // Edits go to a copy; shelfBook still holds the old count and time read below.
        val book = shelfBook.copy()
        // A copy without a tocUrl has its book info fetched into it first.
        if (book.tocUrl.isEmpty()) WebBook.getBookInfo(source, book)
        val oldCount = shelfBook.totalChapterNum
        val oldTime = shelfBook.latestChapterTime
        val toc = WebBook.getChapterList(source, book)
        // With no change in the chapter count the old latestChapterTime is put back.
        if (toc.size == oldCount) book.latestChapterTime = oldTime
        book.lastCheckTime = System.currentTimeMillis()
        // The number of new chapters, never below zero: 120 before and 125 now gives 5, while 125
        // before and 120 now gives 0.
        book.lastCheckCount = (toc.size - oldCount).coerceAtLeast(0)
        // Delete, insert and update run in one transaction, so the book is never stored without
        // its chapters.
        db.runInTransactionSuspending {
            db.bookChapterDao.delByBook(book.bookUrl)
            db.bookChapterDao.insert(*toc.toTypedArray())
            db.bookDao.update(book)
        }
    }

    /**
     * Cancelling the scope stops every group collector and every update still running.
     */
    override fun onCleared() = scope.cancel()

    companion object {
        const val ROOT = -100L

        /** [sort] as BookGroup.bookSort; -1 follows the bookshelf setting. */
        fun sortBooks(books: List<Book>, sort: Int): List<Book> =
            when (if (sort >= 0) sort else AppConfigProviders.get().bookshelfSort) {
                1 -> books.sortedByDescending { it.latestChapterTime }
                2 -> books.sortedBy { it.name }
                3 -> books.sortedBy { it.order }
                4 -> books.sortedByDescending { maxOf(it.latestChapterTime, it.durChapterTime) }
                5 -> books.sortedBy { it.author }
                else -> books.sortedByDescending { it.durChapterTime }
            }
    }
}
