/*
 * Room queries for book sources and book groups. Source lists return the lighter BookSourcePart
 * rows built by PART, with computed hasLoginUrl and hasExploreUrl flags. Group names are kept as
 * one delimited text field per source and split in Kotlin by splitGroups. Book groups use one bit
 * of a Long per user group, which is how getGroupNames matches a Book.group mask and how
 * getUnusedId finds a free id.
 */
package io.legado.app.data.dao

import androidx.room3.Dao
import androidx.room3.Delete
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import androidx.room3.Update
import io.legado.app.data.entities.BookGroup
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.BookSourcePart
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** A user group is one bit, the sign bit included; other negative ids are built-in groups. */
private const val USER_GROUP = "(groupId > 0 OR groupId = -9223372036854775807 - 1)"

/**
 * Each of the two has columns is 1 when its URL is neither null nor only spaces; flowExplore
 * filters on the hasExploreUrl alias.
 */
private const val PART = "SELECT bookSourceUrl, bookSourceName, bookSourceGroup, customOrder, enabled, " +
    "enabledExplore, TRIM(IFNULL(loginUrl, '')) != '' AS hasLoginUrl, lastUpdateTime, respondTime, weight, " +
    "TRIM(IFNULL(exploreUrl, '')) != '' AS hasExploreUrl FROM book_sources"

/** Splits comma-separated group fields into distinct sorted group names. */
internal fun splitGroups(fields: List<String?>): List<String> = fields
    .flatMap { it.orEmpty().split(',', ';', '，', '；') }.map { it.trim() }.filter { it.isNotEmpty() }.distinct().sorted()

@Dao
interface BookSourceDao {
    @Query("$PART ORDER BY customOrder")
    fun flowAll(): Flow<List<BookSourcePart>>

    /** Sources whose name, group, URL or comment contains [key]. */
    @Query(
        "$PART WHERE bookSourceName LIKE '%' || :key || '%' OR bookSourceGroup LIKE '%' || :key || '%' " +
            "OR bookSourceUrl LIKE '%' || :key || '%' OR bookSourceComment LIKE '%' || :key || '%' ORDER BY customOrder"
    )
    // SQLite LIKE ignores case for ASCII letters only, so this search is case-insensitive for
    // Latin text alone.
    fun flowSearch(key: String): Flow<List<BookSourcePart>>

    /** Enabled sources that have an explore URL and explore switched to [enabledExplore]. */
    @Query("$PART WHERE enabled = 1 AND enabledExplore = :enabledExplore AND hasExploreUrl ORDER BY customOrder")
    fun flowExplore(enabledExplore: Boolean): Flow<List<BookSourcePart>>

    @Query("$PART WHERE enabled = 1 ORDER BY customOrder")
    suspend fun allEnabledPart(): List<BookSourcePart>

    @Query("SELECT * FROM book_sources ORDER BY customOrder")
    suspend fun all(): List<BookSource>

    @Query("SELECT * FROM book_sources WHERE bookSourceUrl = :url")
    suspend fun getBookSource(url: String): BookSource?

    @Query("SELECT bookSourceGroup FROM book_sources WHERE TRIM(IFNULL(bookSourceGroup, '')) != ''")
    fun flowGroupFields(): Flow<List<String>>

    @Query("SELECT bookSourceGroup FROM book_sources WHERE TRIM(IFNULL(bookSourceGroup, '')) != ''")
    suspend fun groupFields(): List<String>

    // Each emission of the raw fields is split and merged, so ["a,b", "b；c"] becomes [a, b, c].
    fun flowGroups(): Flow<List<String>> = flowGroupFields().map(::splitGroups)

    suspend fun allGroups(): List<String> = splitGroups(groupFields())

    /** Enabled sources in [group]. */
    suspend fun getEnabledPartByGroup(group: String): List<BookSourcePart> =
        allEnabledPart().filter { group in splitGroups(listOf(it.bookSourceGroup)) }

    // IFNULL makes both order queries return 0 when there are no sources.
    @Query("SELECT IFNULL(MIN(customOrder), 0) FROM book_sources")
    suspend fun minOrder(): Int

    @Query("SELECT IFNULL(MAX(customOrder), 0) FROM book_sources")
    suspend fun maxOrder(): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(vararg source: BookSource)

    @Update
    suspend fun update(vararg source: BookSource)

    @Delete
    suspend fun delete(vararg source: BookSource)

    // Deletes the row with this URL; an unknown url deletes nothing.
    @Query("DELETE FROM book_sources WHERE bookSourceUrl = :url")
    suspend fun delete(url: String)
}

@Dao
interface BookGroupDao {
    @Query("SELECT * FROM book_groups ORDER BY `order`")
    fun flowAll(): Flow<List<BookGroup>>

    /**
     * Returns only groups whose show flag is 1; enableGroup sets that flag.
     */
    @Query("SELECT * FROM book_groups WHERE show = 1 ORDER BY `order`")
    fun flowShow(): Flow<List<BookGroup>>

    @Query("SELECT * FROM book_groups ORDER BY `order`")
    suspend fun all(): List<BookGroup>

    @Query("SELECT * FROM book_groups WHERE groupId = :id")
    suspend fun getByID(id: Long): BookGroup?

    /** Names of the groups whose bits are set in [id] (a Book.group). */
    @Query("SELECT groupName FROM book_groups WHERE $USER_GROUP AND (groupId & :id) != 0 ORDER BY `order`")
    suspend fun getGroupNames(id: Long): List<String>

    @Query("UPDATE book_groups SET show = 1 WHERE groupId = :id")
    suspend fun enableGroup(id: Long)

    @Query("SELECT groupId FROM book_groups WHERE $USER_GROUP")
    suspend fun userGroupIds(): List<Long>

    @Query("SELECT IFNULL(MAX(`order`), 0) FROM book_groups")
    suspend fun maxOrder(): Int

    /**
     * One bit of a Long per user group allows at most 64 of them.
     */
    suspend fun canAddGroup(): Boolean = userGroupIds().size < 64

    /** The lowest free group bit, or 0 when all 64 are taken. */
    suspend fun getUnusedId(): Long {
        // ORs all user group ids into one mask of taken bits.
        val used = userGroupIds().fold(0L) { acc, id -> acc or id }
        // Tries bits 0 to 63 in turn: with bits 1, 2 and 8 taken the result is 4. Bit 63 is
        // Long.MIN_VALUE, which USER_GROUP counts as a user group.
        return (0 until 64).map { 1L shl it }.firstOrNull { it and used == 0L } ?: 0L
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(vararg group: BookGroup)

    @Update
    suspend fun update(vararg group: BookGroup)

    @Delete
    suspend fun delete(vararg group: BookGroup)
}
