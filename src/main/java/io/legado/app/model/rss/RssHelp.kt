/*
 * An RSS-type book is one article: its stored chapter, else its tocUrl. With a content rule the
 * article's content is read through the engine and handed on as HTML; without one its URL is
 * opened as it is, with the source's headers.
 */
package io.legado.app.model.rss

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.help.book.BookChapterLoader
import io.legado.app.help.book.BookType
import io.legado.app.help.book.addType
import io.legado.app.help.book.removeType
import io.legado.app.model.analyzeRule.AnalyzeUrlCore

/**
 * Result of loadRssContent: rendered HTML with the URL it resolves against, a page to open as it
 * is with its headers, or an error message. Each case carries the chapter that was used.
 */
sealed interface RssContentResult {
    data class Content(val html: String, val baseUrl: String, val userAgent: String?, val chapter: BookChapter?) : RssContentResult
    data class Url(val url: String, val headerMap: Map<String, String>, val userAgent: String?, val chapter: BookChapter) : RssContentResult
    data class Error(val message: String, val chapter: BookChapter?) : RssContentResult
}

object RssHelp {
    suspend fun loadRssContent(book: Book, chapterIndex: Int): RssContentResult {
        val db = AppDbProviders.get()
        // With no stored chapter at this index, a chapter is built from the book itself: its
        // tocUrl, or bookUrl when tocUrl is empty, titled with the book name.
        val chapter = db.bookChapterDao.getChapter(book.bookUrl, chapterIndex)
            ?: BookChapter(url = book.tocUrl.ifEmpty { book.bookUrl }, title = book.name, bookUrl = book.bookUrl)
        // Any exception from the source lookup, the request setup or the content loading becomes
        // an Error result, using the message or else the exception's text.
        return runCatching {
            val source = db.bookSourceDao.getBookSource(book.origin)
            val request = AnalyzeUrlCore(chapter.url, source = source, ruleData = book, chapter = chapter)
            // The header name is matched ignoring case, so "user-agent" is found too; the value is
            // null when no such header is set.
            val ua = request.headers.entries.firstOrNull { it.key.equals("User-Agent", true) }?.value
            // A missing source, or a source with a blank content rule, gets the Url result and no
            // content is fetched.
            if (source?.ruleContent?.content.isNullOrBlank()) return RssContentResult.Url(request.url, request.headers, ua, chapter)
            // Each text line becomes a <p> with &, < and > escaped, except a line that is exactly
            // one <img src="..."> tag, which passes through unchanged. For example, a<b becomes
            // <p>a&lt;b</p>. Lines are joined with no separator.
            val html = BookChapterLoader.loadContent(book, chapter, source).lines().joinToString("") { line ->
                if (Regex("<img src=\"[^\"<>]*\">").matches(line)) line else "<p>" + line.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</p>"
            }
            RssContentResult.Content(html, request.url, ua, chapter)
        }.getOrElse { RssContentResult.Error(it.message ?: it.toString(), chapter) }
    }

    /**
     * Clearing notShelf before saving stores the book as a shelf book. The row is updated when its
     * bookUrl already exists, else inserted.
     */
    suspend fun addToBookshelf(book: Book) {
        book.removeType(BookType.notShelf)
        val dao = AppDbProviders.get().bookDao
        if (dao.has(book.bookUrl)) dao.update(book) else dao.insert(book)
    }

    /**
     * Deletes the book row and all chapters stored under its bookUrl, then sets notShelf on the
     * in-memory object, the reverse of addToBookshelf.
     */
    suspend fun removeFromBookshelf(book: Book) {
        val db = AppDbProviders.get()
        db.bookDao.delete(book)
        db.bookChapterDao.delByBook(book.bookUrl)
        book.addType(BookType.notShelf)
    }
}
