/*
 * Imports a bookshelf list: a JSON array of {name, author} (or a URL that serves one). Each book
 * is searched for in the enabled sources and the first result with the same name (and author, when
 * given) is put on the shelf in the chosen group.
 */
package io.legado.app.ui.bookshelf

import io.legado.app.constant.AppLog
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.BookSource
import io.legado.app.help.book.BookType
import io.legado.app.help.book.removeType
import io.legado.app.help.config.AppConfigProviders
import io.legado.app.help.coroutine.Coroutine
import io.legado.app.help.http.OkHttpClientProviders
import io.legado.app.help.http.newCallResponseBody
import io.legado.app.help.toast.Toasters
import io.legado.app.model.webBook.WebBook
import io.legado.app.utils.KS_JSON
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.Serializable

/**
 * A bookshelf list is imported from JSON text or a URL by searching the enabled sources for each
 * entry and inserting the first matching hit.
 */
object BookshelfAddViewModelShared {
    /**
     * Default values let entries without a name or author decode to empty strings. Blank names are
     * dropped afterwards.
     */
    @Serializable
    private class Entry(val name: String = "", val author: String = "")

    /** Runs in the background; the result is the number of books added. */
    fun importBookshelf(text: String, groupId: Long): Deferred<Int> = Coroutine.async {
        /**
         * Text starting with "http", in any case, is fetched and its body used as the JSON.
         * Anything else is parsed as given.
         */
        val json = text.trim().let {
            if (it.startsWith("http", true)) OkHttpClientProviders.get().okHttpClient.newCallResponseBody { url(it) }.use { b -> b.string() } else it
        }
        /**
         * Text that does not parse toasts the reason and gives 0 books added.
         */
        val entries = runCatching { KS_JSON.decodeFromString<List<Entry>>(json) }.getOrElse {
            Toasters.get().toast("Not a bookshelf list: ${it.localizedMessage}")
            return@async 0
        }.filter { it.name.isNotBlank() }
        val db = AppDbProviders.get()
        /**
         * Only enabled sources are used, loaded in full. An entry whose full source is missing is
         * skipped.
         */
        val sources: List<BookSource> = db.bookSourceDao.allEnabledPart().mapNotNull { db.bookSourceDao.getBookSource(it.bookSourceUrl) }
        /**
         * At most 8 entries are searched at once, fewer if threadCount is lower. For example, a
         * threadCount of 16 gives 8. The semaphore needs at least one permit.
         */
        val permits = Semaphore(AppConfigProviders.get().threadCount.coerceAtMost(8))
        /**
         * The lock makes reading maxOrder and inserting one step among concurrent imports. Two
         * books would otherwise get the same order.
         */
        val insertLock = Mutex()
        Toasters.get().toast("Importing ${entries.size} books")
        val added = entries.map { e ->
            async {
                permits.withPermit {
                    // A book already stored under this name and author is skipped and not counted.
                    if (db.bookDao.getBook(e.name, e.author) != null) return@withPermit false
                    // Sources are tried in order, and the first source with a matching hit wins.
                    for (source in sources) {
                        // A failed search is logged and treated as no hit. A hit matches on exact
                        // name, and on author too when the entry gives one.
                        val hit = runCatching { WebBook.searchBook(source, e.name) }.onFailure { AppLog.put(it.localizedMessage, it) }
                            .getOrNull()?.firstOrNull { it.name == e.name && (e.author.isBlank() || it.author == e.author) } ?: continue
                        val book = hit.toBook()
                        // If fetching book info fails, the book is still added with its search
                        // data.
                        runCatching { WebBook.getBookInfo(source, book) }
                        book.removeType(BookType.notShelf)
                        // A groupId of 0 or less leaves the book's group as the conversion set it.
                        if (groupId > 0) book.group = groupId
                        insertLock.withLock {
                            book.order = db.bookDao.maxOrder() + 1
                            db.bookDao.insert(book)
                        }
                        return@withPermit true
                    }
                    false
                }
            }
        }.awaitAll().count { it }
        Toasters.get().toast("Imported $added of ${entries.size} books")
        added
    }
}
