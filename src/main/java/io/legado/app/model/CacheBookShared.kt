/*
 * Chapter caching: books queue chapter ranges, one process job downloads them through the book's
 * source into the book storage, with as many chapters at once as the thread count setting allows.
 * Events: "upDownload" (book URL, "" when the job ends) and "saveContent" (book to chapter).
 */
package io.legado.app.model

import io.legado.app.constant.AppLog
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookSource
import io.legado.app.help.book.BookChapterLoader
import io.legado.app.help.book.BookHelpProviders
import io.legado.app.help.config.AppConfigProviders
import io.legado.app.utils.FlowBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListSet

object CacheBookShared {
    class CacheBook(val source: BookSource, val book: Book) {
        /**
         * A sorted set, so a repeated chapter is queued once and downloads go from the lowest
         * index up.
         */
        internal val waiting = ConcurrentSkipListSet<Int>()

        /** Queues chapters [start]..[end] (indices). */
        fun addDownload(start: Int, end: Int) {
            // A reversed range such as 5..3 queues nothing.
            if (end >= start) waiting.addAll(start..end)
        }

        val waitCount get() = waiting.size
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val books = ConcurrentHashMap<String, CacheBook>()
    @Volatile
    private var job: Job? = null

    /**
     * There is one entry per book URL; a later call returns the existing entry with its first
     * source.
     */
    fun getOrCreate(source: BookSource, book: Book): CacheBook =
        books.getOrPut(book.bookUrl) { CacheBook(source, book) }

    fun get(bookUrl: String): CacheBook? = books[bookUrl]

    fun isRun(): Boolean = job?.isActive == true

    /** Starts downloading the queued chapters unless that already runs. */
    @Synchronized
    fun startProcessJob() {
        if (isRun()) return
        job = scope.launch {
            // The permit count comes from the thread count setting when the job starts; Semaphore
            // needs at least one permit.
            val permits = Semaphore(AppConfigProviders.get().threadCount)
            while (true) {
                // Any book with queued chapters is taken next. When none remains, the loop ends
                // and the job completes.
                val cache = books.values.firstOrNull { it.waitCount > 0 } ?: break
                // A failure drops the rest of that book's queue; without clearing it, the same
                // book would be picked again at once.
                runCatching { process(cache, permits) }.onFailure { AppLog.put("Caching ${cache.book.name} failed: ${it.message}", it); cache.waiting.clear() }
                // A book leaves the map once its queue is drained, so a later getOrCreate starts
                // it afresh.
                if (cache.waitCount == 0) books.remove(cache.book.bookUrl)
                FlowBus.with<String>("upDownload").tryEmit(cache.book.bookUrl)
            }
        }.also { it.invokeOnCompletion { FlowBus.with<String>("upDownload").tryEmit("") } }
        // An empty string is sent when a job starts and again when it completes, besides the
        // per-book events.
        FlowBus.with<String>("upDownload").tryEmit("")
    }

    private suspend fun process(cache: CacheBook, permits: Semaphore) {
        val db = AppDbProviders.get()
        val book = cache.book
        var chapters = db.bookChapterDao.getChapterList(book.bookUrl)
        // When no chapter list is stored, it is read from the source and stored first.
        if (chapters.isEmpty()) {
            chapters = BookChapterLoader.fetchFromSource(book, cache.source)
            db.bookChapterDao.insert(*chapters.toTypedArray())
        }
        FlowBus.with<String>("upDownload").tryEmit(book.bookUrl)
        val jobs = ArrayList<Job>()
        while (true) {
            // Indices are taken off the queue one by one, so chapters queued meanwhile are still
            // handled; out-of-range and already cached chapters are skipped.
            val index = cache.waiting.pollFirst() ?: break
            val chapter = chapters.getOrNull(index) ?: continue
            if (BookHelpProviders.get().getContent(book, chapter) != null) continue
            // Acquiring before launching keeps at most the permit count of downloads running and
            // holds this loop while all permits are in use.
            permits.acquire()
            jobs += scope.launch {
                try {
                    BookChapterLoader.loadContent(book, chapter, cache.source, chapters.getOrNull(index + 1)?.url)
                    FlowBus.with<Any>("saveContent").tryEmit(book to chapter)
                } catch (e: Exception) {
                    AppLog.put("Caching ${book.name} ${chapter.title} failed: ${e.message}", e)
                } finally {
                    // Releasing in finally frees the permit even when a download fails.
                    permits.release()
                }
            }
        }
        // Waiting for every download means the drained check and the event that follow come after
        // finished work.
        jobs.forEach { it.join() }
    }
}
