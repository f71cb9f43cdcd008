/*
 * Round-trips a book and its two chapters through a fresh database file in a temporary directory,
 * reading them back by URL, by name and author, and by chapter index.
 */
package io.legado.app.data

import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class BookDaoTest {
    @Test
    fun bookAndChaptersComeBack() = runBlocking {
        val dir = Files.createTempDirectory("legado-db").toFile()
        val db = AppDatabase.create(dir.resolve("legado.db"))
        try {
            val book = Book(bookUrl = "https://example.org/b/1", name = "Book", author = "Author", totalChapterNum = 2)
            // This is set before the insert, so the equality checks also cover the book's stored
            // config.
            book.config.imageStyle = "FULL"
            db.bookDao.insert(book)
            db.bookChapterDao.insert(
                BookChapter(url = "c1", title = "One", bookUrl = book.bookUrl, index = 0),
                BookChapter(url = "c2", title = "Two", bookUrl = book.bookUrl, index = 1),
            )
            assertEquals(book, db.bookDao.getBook(book.bookUrl))
            assertEquals(book, db.bookDao.getBook("Book", "Author"))
            assertEquals(listOf("One", "Two"), db.bookChapterDao.getChapterList(book.bookUrl).map { it.title })
            assertEquals("Two", db.bookChapterDao.getChapter(book.bookUrl, 1)?.title)
        } finally {
            // The database is closed before its directory is deleted, including when an assertion
            // fails.
            db.close()
            dir.deleteRecursively()
        }
    }
}
