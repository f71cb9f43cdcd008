/*
 * Room queries for bookmarks, reading-session records and servers, each with a Flow for a live
 * list and suspending calls for one-off reads and writes.
 */
package io.legado.app.data.dao

import androidx.room3.Dao
import androidx.room3.Delete
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import androidx.room3.Update
import io.legado.app.data.entities.Bookmark
import io.legado.app.data.entities.ReadRecord
import io.legado.app.data.entities.Server
import kotlinx.coroutines.flow.Flow

@Dao
interface BookmarkDao {
    /**
     * Sorting by book, then position, keeps each book's bookmarks together in reading order.
     */
    @Query("SELECT * FROM bookmarks ORDER BY bookName, bookAuthor, chapterIndex, chapterPos")
    fun flowAll(): Flow<List<Bookmark>>

    /**
     * A book's bookmarks are matched by name and author, not by URL.
     */
    @Query("SELECT * FROM bookmarks WHERE bookName = :bookName AND bookAuthor = :bookAuthor ORDER BY chapterIndex, chapterPos")
    suspend fun getByBook(bookName: String, bookAuthor: String): List<Bookmark>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(vararg bookmark: Bookmark)

    @Update
    suspend fun update(vararg bookmark: Bookmark)

    @Delete
    suspend fun delete(vararg bookmark: Bookmark)
}

@Dao
interface ReadRecordDao {
    @Query("SELECT * FROM read_records ORDER BY startTime")
    fun flowAll(): Flow<List<ReadRecord>>

    @Query("SELECT * FROM read_records ORDER BY startTime")
    suspend fun all(): List<ReadRecord>

    @Query("DELETE FROM read_records")
    suspend fun clear()

    /**
     * Matches the name only, so records of same-named books by different authors are deleted too.
     */
    @Query("DELETE FROM read_records WHERE bookName = :bookName")
    suspend fun deleteByName(bookName: String)

    /** Deletes the sessions that start in [start, end). */
    @Query("DELETE FROM read_records WHERE startTime >= :start AND startTime < :end")
    suspend fun deleteRange(start: Long, end: Long)

    /**
     * A record that clashes on a unique key replaces the stored one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(vararg record: ReadRecord)
}

@Dao
interface ServerDao {
    @Query("SELECT * FROM servers ORDER BY sortNumber")
    fun flowAll(): Flow<List<Server>>

    /**
     * Returns null when no server has this id.
     */
    @Query("SELECT * FROM servers WHERE id = :id")
    suspend fun get(id: Long): Server?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(vararg server: Server)

    @Delete
    suspend fun delete(vararg server: Server)
}
