/*
 * Drives the bookshelf-management and import screen models end to end against a temporary home,
 * checking the database, cached chapter content and written files. The first test fetches a book
 * source from a stub book site and stores two search results. It then caches, exports and deletes
 * one of them through dispatched events. The second test imports a plain text file found in a
 * folder. The models work asynchronously, so each step polls state or storage under a timeout
 * before the next event is dispatched.
 */
package io.legado.app.ui.book.manage

import io.legado.app.data.entities.BookSource
import io.legado.app.help.book.BookHelpShared
import io.legado.app.help.book.isLocal
import io.legado.app.model.webBook.WebBook
import io.legado.app.ui.book.import_.ImportBookScreenModel
import io.legado.app.ui.book.import_.ImportBookUiEvent
import io.legado.app.ui.config.TestHome
import io.legado.app.utils.KS_JSON
import io.legado.stubs.booksite.BookSite
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.zip.ZipFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ShelfJobsTest {
    @Test
    fun cacheExportAndDeleteShelfBooks() = TestHome().use { home ->
        val site = BookSite()
        // The returned address is the base URL for every request. The site is stopped in the
        // finally block, so a failed assertion does not leave it running.
        val address = site.start(0)
        try {
            runBlocking {
                // The stub site is expected to serve a JSON array with exactly one source, and
                // single() fails the test otherwise.
                val source = OkHttpClient().newCall(Request.Builder().url("$address/booksource.json").build()).execute()
                    .use { KS_JSON.decodeFromString<List<BookSource>>(it.body!!.string()).single() }
                home.db.bookSourceDao.insert(source)
                val book = WebBook.getBookInfo(source, WebBook.searchBook(source, "林晚舟").first().toBook())
                // The second search hit is stored but must end up with no chapters, which shows
                // that the later search filter narrowed what was cached.
                val hidden = WebBook.getBookInfo(source, WebBook.searchBook(source, "林晚舟")[1].toBook())
                home.db.bookDao.insert(book, hidden)
                val model = BookshelfManageScreenModel()
                model.dispatch(BookshelfManageUiEvent.InitGroup(0))
                // SelectAll is dispatched only after both books are in state, or it could select
                // fewer.
                withTimeout(10_000) { while (model.state.value.books.size < 2) delay(20) }
                model.dispatch(BookshelfManageUiEvent.SelectAll(true))
                model.dispatch(BookshelfManageUiEvent.Search(book.name))
                model.dispatch(BookshelfManageUiEvent.CacheSelected)
                // Returns null until the chapter list is non-empty and every chapter has stored
                // content, so a partly cached book keeps the poll going.
                suspend fun cached() = home.db.bookChapterDao.getChapterList(book.bookUrl).takeIf { l -> l.isNotEmpty() && l.all { BookHelpShared.getContent(book, it) != null } }
                withTimeout(20_000) { while (cached() == null) delay(50) }
                val chapters = cached()!!
                assertEquals(4, chapters.size)
                assertEquals(4, home.db.bookDao.getBook(book.bookUrl)!!.totalChapterNum)
                assertTrue(home.db.bookChapterDao.getChapterList(hidden.bookUrl).isEmpty())

                val epub = File(home.dir, "book.epub")
                model.dispatch(BookshelfManageUiEvent.ExportEpub(book, epub.path))
                // The file can exist before writing ends, so the wait also needs the book's
                // export-progress entry to be gone.
                withTimeout(20_000) { while (!epub.isFile || io.legado.app.service.ExportBookEpubShared.exportProgress.containsKey(book.bookUrl)) delay(50) }
                ZipFile(epub).use { zip ->
                    assertEquals("mimetype", zip.entries().nextElement().name)
                    val opf = zip.getInputStream(zip.getEntry("OEBPS/content.opf")).readBytes().decodeToString()
                    assertTrue(book.name in opf)
                    val first = zip.getInputStream(zip.getEntry("OEBPS/Text/chapter_0.html")).readBytes().decodeToString()
                    assertTrue(chapters[0].title in first)
                }

                model.dispatch(BookshelfManageUiEvent.Delete(listOf(book), false))
                // The book row is polled until it disappears, and then its chapter rows must be
                // gone too.
                withTimeout(10_000) { while (home.db.bookDao.getBook(book.bookUrl) != null) delay(20) }
                assertTrue(home.db.bookChapterDao.getChapterList(book.bookUrl).isEmpty())
            }
        } finally {
            site.stop()
        }
    }

    @Test
    fun localBooksAreImportedFromAFolder() = TestHome().use { home ->
        val folder = File(home.dir, "books").apply { mkdirs() }
        // The title in 《》 and the author after 作者： are expected to be read from this file name.
        // The .md file must be skipped, since files.single() follows.
        File(folder, "《山海》作者：佚名.txt").writeText("第1章 开篇\n天地初开。\n第2章 远行\n山高水长。\n")
        File(folder, "notes.md").writeText("not a book")
        val model = ImportBookScreenModel()
        runBlocking {
            model.dispatch(ImportBookUiEvent.Open(folder.path))
            // Both the new path and the end of loading are needed, or a stale file list could be
            // read.
            withTimeout(10_000) { while (model.state.value.path != folder.path || model.state.value.loading) delay(20) }
            val file = model.state.value.files.single()
            assertFalse(file.onShelf)
            model.dispatch(ImportBookUiEvent.Toggle(file.path))
            model.dispatch(ImportBookUiEvent.AddToShelf)
            withTimeout(10_000) { while (model.state.value.files.singleOrNull()?.onShelf != true) delay(20) }
            val book = home.db.bookDao.all().single()
            assertEquals("山海" to "佚名", book.name to book.author)
            assertTrue(book.isLocal)
        }
    }
}
