/*
 * Room queries for the books and chapters tables. Shelf queries keep only rows whose type lacks
 * bit 1024 and sort them by `order`. A book's group column is a bit mask of group ids. Chapters
 * belong to a book through bookUrl and are ordered by index.
 */
package io.legado.app.data.dao

import androidx.room3.Dao
import androidx.room3.Delete
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import androidx.room3.Update
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import kotlinx.coroutines.flow.Flow

/** Books; bit 1024 of `type` marks a book that is stored but not on the shelf. */
@Dao
interface BookDao {
    @Query("SELECT * FROM books WHERE type & 1024 = 0 ORDER BY `order`")
    fun flowAll(): Flow<List<Book>>

    /**
     * Matches any shared bit: groupId 4 finds books whose group is 6 (4 + 2) but not 3.
     */
    @Query("SELECT * FROM books WHERE type & 1024 = 0 AND (`group` & :groupId) != 0 ORDER BY `order`")
    fun flowByGroup(groupId: Long): Flow<List<Book>>

    /** Shelf books in no group. */
    @Query("SELECT * FROM books WHERE type & 1024 = 0 AND `group` = 0 ORDER BY `order`")
    fun flowNoGroup(): Flow<List<Book>>

    @Query("SELECT * FROM books WHERE type & 1024 = 0 ORDER BY `order`")
    suspend fun all(): List<Book>

    @Query("SELECT * FROM books WHERE bookUrl = :bookUrl")
    suspend fun getBook(bookUrl: String): Book?

    @Query("SELECT * FROM books WHERE name = :name AND author = :author LIMIT 1")
    suspend fun getBook(name: String, author: String): Book?

    @Query("SELECT EXISTS(SELECT 1 FROM books WHERE bookUrl = :bookUrl)")
    suspend fun has(bookUrl: String): Boolean

    /**
     * IFNULL makes both order queries return 0 when the shelf is empty.
     */
    @Query("SELECT IFNULL(MIN(`order`), 0) FROM books WHERE type & 1024 = 0")
    suspend fun minOrder(): Int

    @Query("SELECT IFNULL(MAX(`order`), 0) FROM books WHERE type & 1024 = 0")
    suspend fun maxOrder(): Int

    /**
     * Changes only the reading position; a bookUrl with no row changes nothing.
     */
    @Query("UPDATE books SET durChapterIndex = :index, durChapterPos = :pos WHERE bookUrl = :bookUrl")
    suspend fun upDurChapter(bookUrl: String, index: Int, pos: Int)

    @Query("UPDATE books SET readConfig = :config WHERE bookUrl = :bookUrl")
    suspend fun updateReadConfig(bookUrl: String, config: Book.ReadConfig)

    /**
     * Chapters of these books stay; deleteNotShelfBookChapters removes them and works before or
     * after this call, since it checks shelf membership, not whether the book row exists.
     */
    @Query("DELETE FROM books WHERE type & 1024 > 0")
    suspend fun deleteNotShelfBook()

    /**
     * With REPLACE, a row that clashes on a unique key is deleted and the new one inserted.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(vararg book: Book)

    @Update
    suspend fun update(vararg book: Book)

    @Delete
    suspend fun delete(vararg book: Book)
}

@Dao
interface BookChapterDao {
    @Query("SELECT * FROM chapters WHERE bookUrl = :bookUrl ORDER BY `index`")
    suspend fun getChapterList(bookUrl: String): List<BookChapter>

    @Query("SELECT * FROM chapters WHERE bookUrl = :bookUrl AND `index` = :index")
    suspend fun getChapter(bookUrl: String, index: Int): BookChapter?

    @Query("DELETE FROM chapters WHERE bookUrl = :bookUrl")
    suspend fun delByBook(bookUrl: String)

    @Query("DELETE FROM chapters WHERE bookUrl NOT IN (SELECT bookUrl FROM books WHERE type & 1024 = 0)")
    suspend fun deleteNotShelfBookChapters()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(vararg chapter: BookChapter)

    @Update
    suspend fun update(vararg chapter: BookChapter)
}
