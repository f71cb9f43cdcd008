package io.legado.app.help.book

import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.BookSource
import io.legado.app.exception.NoStackTraceException
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.model.analyzeRule.AnalyzeRule
import io.legado.app.model.fileBook.FileBook
import io.legado.app.model.webBook.WebBook
import kotlinx.coroutines.withContext

/** Tables of contents and chapter texts, from a local file or from the book's source. */
object BookChapterLoader {
    /** The chapters of [book]; for a web book the source's preUpdateJs runs first when [runPerJs]. */
    suspend fun fetchFromSource(book: Book, source: BookSource?, runPerJs: Boolean = true): List<BookChapter> =
        withContext(ioDispatcher) {
            if (book.isLocal) return@withContext FileBook.getChapterList(book)
            val s = source ?: throw NoStackTraceException("书源不存在: ${book.origin}")
            if (runPerJs) s.ruleToc?.preUpdateJs?.takeIf { it.isNotBlank() }?.let { AnalyzeRule(book, s).evalJS(it) }
            WebBook.getChapterList(s, book)
        }

    /** The chapter's text: stored or local, else fetched from [source] and stored. */
    suspend fun loadContent(book: Book, chapter: BookChapter, source: BookSource?, nextChapterUrl: String? = null): String =
        withContext(ioDispatcher) {
            BookHelpShared.getContent(book, chapter)?.let { return@withContext it }
            val s = source ?: throw NoStackTraceException("书源不存在: ${book.origin}")
            WebBook.getContent(s, book, chapter, nextChapterUrl).also { BookHelpShared.saveText(book, chapter, it) }
        }
}
