/*
 * Checks book sources against their sites: search and/or explore, then book info, contents and
 * content as set in CheckSourceConfigDialog, each source within the timeout. A source that fails
 * goes into the invalid group (and leaves it once it passes); its response time is stored.
 * Progress goes to FlowBus "checkSourceMsg", the end of a run to "checkSourceDone".
 */
package io.legado.app.model

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.SearchBook
import io.legado.app.exception.NoStackTraceException
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.source.exploreKinds
import io.legado.app.model.webBook.WebBook
import io.legado.app.utils.FlowBus
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import java.util.concurrent.atomic.AtomicInteger

object CheckSourceShared {
    /** The group failing sources are put in (the manage screen filters on it). */
    const val INVALID_GROUP = "失效"
    /**
     * The settings are kept as one comma-joined string in a fixed order: timeout, search, explore,
     * info, contents, content. An example is "180000,true,true,false,true,true". The init block
     * reads the string back only when it splits into exactly six parts.
     */
    private const val KEY = "checkSourceConfig"
    /**
     * The timeout is in milliseconds and applies to each source separately. The default of 180_000
     * shows in the summary as "180 s".
     */
    var timeout = 180_000L
    var checkSearch = true
    var checkDiscovery = true
    var checkInfo = true
    var checkCategory = true
    var checkContent = true
    /** Search keyword of sources without a check keyword. */
    var keyword = "我的"
    /**
     * The scope uses a SupervisorJob, so a run that fails or is cancelled does not cancel the
     * scope. Later calls to start can still launch new runs.
     */
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)
    private var job: Job? = null

    init {
        // This runs when the object is first used. With no provider, no stored string or a count
        // other than six, the defaults stay. toBoolean gives false for any text other than "true"
        // in any case. An unparsable timeout keeps the current value.
        PreferenceProviders.getOrNull()?.getStringOrNull(KEY)?.split(',')?.takeIf { it.size == 6 }?.let { v ->
            timeout = v[0].toLongOrNull() ?: timeout
            checkSearch = v[1].toBoolean(); checkDiscovery = v[2].toBoolean(); checkInfo = v[3].toBoolean()
            checkCategory = v[4].toBoolean(); checkContent = v[5].toBoolean()
        }
    }

    /**
     * This saves the current fields in the order the init block reads them back. Nothing is stored
     * when no preference provider is registered.
     */
    fun putConfig() = PreferenceProviders.getOrNull()?.putString(
        KEY, listOf(timeout, checkSearch, checkDiscovery, checkInfo, checkCategory, checkContent).joinToString(","),
    )

    /**
     * For example, a timeout of 180000 with only search and info switched on gives "Timeout 180 s;
     * search, info".
     */
    val summary: String
        get() = "Timeout ${timeout / 1000} s; " + listOfNotNull(
            "search".takeIf { checkSearch }, "explore".takeIf { checkDiscovery }, "info".takeIf { checkInfo },
            "contents".takeIf { checkCategory }, "content".takeIf { checkContent },
        ).joinToString(", ")

    /**
     * This is false before any start, and false after a run ends or is cancelled.
     */
    val isRunning get() = job?.isActive == true

    /** Checks the sources of [urls] in the background. */
    fun start(urls: List<String>) {
        // Cancelling does not wait for the earlier run to end. That run's finally block still
        // emits "checkSourceDone", and the signal can arrive after the new run has begun.
        job?.cancel()
        job = scope.launch {
            try {
                check(urls) { FlowBus.with<String>("checkSourceMsg").emit(it) }
            } finally {
                // emit suspends, and in a cancelled coroutine it would throw at once.
                // NonCancellable lets the done signal go out after stop or a restart as well.
                withContext(NonCancellable) { FlowBus.with<Any?>("checkSourceDone").emit(true) }
            }
        }
    }

    /**
     * Sources still being checked when the run is cancelled rethrow the cancellation. Their group
     * and response time are not written. Sources that already finished keep their updates.
     */
    fun stop() = job?.cancel()

    /** Checks the sources of [urls], several at once; returns how many failed. */
    suspend fun check(urls: List<String>, onMsg: suspend (String) -> Unit = {}): Int {
        // The counters are atomic because up to eight coroutines on the IO dispatcher update them
        // concurrently.
        val dao = AppDbProviders.get().bookSourceDao
        val done = AtomicInteger()
        val failed = AtomicInteger()
        // One coroutine is launched per URL, but each waits for a permit, so at most eight sources
        // are checked at the same time.
        val permits = Semaphore(8)
        // coroutineScope returns only when every child has finished. An exception raised outside
        // the try, for example by the dao, cancels the other children and is rethrown from check.
        coroutineScope {
            urls.forEach { url ->
                launch {
                    permits.withPermit {
                        // A URL with no stored source is skipped. It is not counted as done or
                        // failed, and it produces no message.
                        val source = dao.getBookSource(url) ?: return@withPermit
                        // The clock starts after the permit is taken and the source is loaded.
                        // respondTime therefore covers the check itself, which on a timeout is
                        // about the timeout.
                        val start = System.currentTimeMillis()
                        val error = try {
                            // TimeoutCancellationException is a CancellationException, so its
                            // catch must come first. Otherwise one slow source would rethrow and
                            // cancel the whole check. A timeout is recorded as a failure with the
                            // message "timeout".
                            withTimeout(timeout) { checkOne(source) }
                            null
                        } catch (e: TimeoutCancellationException) {
                            "timeout"
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            e.message ?: e.toString()
                        }
                        // The invalid group is removed first and added back only on failure, so it
                        // appears once and at the end. For example, "x;y" becomes "x,y" when the
                        // source passes, or "x,y" plus the invalid group when it fails. Other
                        // separators are rewritten as commas.
                        val groups = groupsOf(source.bookSourceGroup) - INVALID_GROUP
                        // A passing source with no other groups gets null rather than an empty
                        // string.
                        source.bookSourceGroup = (if (error == null) groups else groups + INVALID_GROUP).joinToString(",").ifEmpty { null }
                        source.respondTime = System.currentTimeMillis() - start
                        dao.update(source)
                        if (error != null) failed.incrementAndGet()
                        // A message looks like "3/10 SourceName: timeout", or ends in "OK" on
                        // success.
                        onMsg("${done.incrementAndGet()}/${urls.size} ${source.bookSourceName}: ${error ?: "OK"}")
                    }
                }
            }
        }
        return failed.get()
    }

    /**
     * Books from search come first and books from explore after them, and only the first book is
     * checked further. The check fails when neither step produced a book, including when both
     * steps are switched off.
     */
    private suspend fun checkOne(source: BookSource) {
        val books = ArrayList<SearchBook>()
        if (checkSearch && !source.searchUrl.isNullOrBlank()) {
            // The source's own check keyword is used when it is non-blank. Otherwise the shared
            // keyword is used.
            books += WebBook.searchBook(source, source.ruleSearch?.checkKeyWord?.takeIf { it.isNotBlank() } ?: keyword)
        }
        // With explore on, a source whose explore kinds have no non-blank URL fails here, even
        // when search already found books.
        if (checkDiscovery && !source.exploreUrl.isNullOrBlank()) {
            val url = source.exploreKinds().firstNotNullOfOrNull { k -> k.url?.takeIf { it.isNotBlank() } }
                ?: throw NoStackTraceException("no explore URL")
            books += WebBook.exploreBook(source, url)
        }
        val book = books.firstOrNull() ?: throw NoStackTraceException("no books found")
        // The session is null, so nothing is logged. Debug.fromBook returns at once when checkInfo
        // is off, which means the contents and content steps are then skipped as well.
        Debug.fromBook(source, book.toBook(), null, checkInfo, checkCategory, checkContent)
    }

    /** The names in a source's comma-separated group field. */
    fun groupsOf(group: String?): List<String> =
        group.orEmpty().split(',', ';', '，', '；').map { it.trim() }.filter { it.isNotEmpty() }.distinct()
}
