/*
 * Step-by-step runs of one source for the debug screen and the source check: search or explore,
 * then book info, contents and the first chapter. WebBook reports every page it fetches here, so a
 * run logs each request and keeps each step's last page for "show page source".
 */
package io.legado.app.model

import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.SearchBook
import io.legado.app.exception.NoStackTraceException
import io.legado.app.model.analyzeRule.StrResponse
import io.legado.app.model.webBook.WebBook
import io.legado.app.utils.isAbsUrl
import kotlinx.coroutines.CancellationException
import java.util.concurrent.ConcurrentHashMap

object Debug {
    /** One run: [pages] holds the last page fetched in each step (search, explore, info, toc, content, review). */
    class Session(private val out: (String) -> Unit) {
        private val start = System.currentTimeMillis()
        @Volatile
        var step = "search"
        val pages = ConcurrentHashMap<String, String>()
        fun log(msg: String) = out("[%.3f] %s".format((System.currentTimeMillis() - start) / 1000.0, msg))
    }

    private val sessions = ConcurrentHashMap<String, Session>()

    /** WebBook calls this for each page of source [key]. */
    fun onFetched(key: String, res: StrResponse) {
        val s = sessions[key] ?: return
        s.pages[s.step] = res.body
        s.log("≡ fetched ${res.url}")
    }

    /**
     * Runs [query]: `++url` contents, `--url` content, an absolute URL book info, `title::url`
     * explore, anything else a search; each step goes on to the next. Returns the step pages.
     */
    suspend fun run(source: BookSource, query: String, log: (String) -> Unit): Map<String, String> {
        val s = Session(log)
        sessions[source.key] = s
        val q = query.trim()
        try {
            when {
                q.startsWith("++") -> toc(source, Book(bookUrl = q.drop(2), tocUrl = q.drop(2)), s, true)
                q.startsWith("--") -> content(source, Book(bookUrl = q.drop(2)), BookChapter(url = q.drop(2), title = q.drop(2)), s)
                q.isAbsUrl() -> fromBook(source, Book(bookUrl = q), s)
                "::" in q -> fromBook(source, list(source, "explore", s) { WebBook.exploreBook(source, q.substringAfter("::")) }.first().toBook(), s)
                else -> fromBook(source, list(source, "search", s) { WebBook.searchBook(source, q) }.first().toBook(), s)
            }
            s.log("︽ debug finished")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            s.log("✗ ${e.message ?: e}")
        } finally {
            sessions.remove(source.key, s)
        }
        return s.pages
    }

    /** A search or explore list; empty fails. */
    internal suspend fun list(source: BookSource, step: String, s: Session?, read: suspend () -> List<SearchBook>): List<SearchBook> {
        s?.step = step
        s?.log("︾ start $step")
        val books = read()
        if (books.isEmpty()) throw NoStackTraceException("${source.bookSourceName}: $step found no books")
        s?.log("︽ $step found ${books.size} books")
        books.first().let { s?.log("● ${it.name} / ${it.author} ${it.bookUrl}") }
        return books
    }

    /** Book info, then (as flagged) contents and the first chapter's content. */
    internal suspend fun fromBook(source: BookSource, book: Book, s: Session?, info: Boolean = true, toc: Boolean = true, content: Boolean = true) {
        if (!info) return
        s?.step = "info"
        s?.log("︾ book info ${book.bookUrl}")
        WebBook.getBookInfo(source, book)
        s?.log("● ${book.name} / ${book.author} / ${book.kind.orEmpty()} / ${book.wordCount.orEmpty()}")
        s?.log("● latest: ${book.latestChapterTitle.orEmpty()}  cover: ${book.coverUrl.orEmpty()}")
        s?.log("● intro: ${book.intro.orEmpty().take(200)}")
        s?.log("︽ contents at ${book.tocUrl}")
        if (toc) toc(source, book, s, content)
    }

    private suspend fun toc(source: BookSource, book: Book, s: Session?, content: Boolean) {
        s?.step = "toc"
        s?.log("︾ contents")
        val chapters = WebBook.getChapterList(source, book)
        s?.log("︽ ${chapters.size} chapters; first: ${chapters.first().title} ${chapters.first().url}; last: ${chapters.last().title}")
        if (content) content(source, book, chapters.firstOrNull { !it.isVolume } ?: chapters.first(), s)
    }

    private suspend fun content(source: BookSource, book: Book, chapter: BookChapter, s: Session?) {
        s?.step = "content"
        s?.log("︾ content ${chapter.url}")
        val text = WebBook.getContent(source, book, chapter)
        s?.log("︽ ${chapter.title}\n${text.take(1000)}")
        if (s == null || source.ruleReview?.reviewUrl.isNullOrBlank()) return
        s.step = "review"
        s.log("︽ reviews per paragraph: ${WebBook.getReviewCountAwait(source, book, chapter).getOrThrow()}")
    }
}
