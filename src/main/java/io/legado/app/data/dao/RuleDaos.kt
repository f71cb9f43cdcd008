/*
 * Room DAOs for the five rule tables. Each DAO pairs a Flow query, which Room re-runs and re-emits
 * whenever its table changes, with one-shot suspend reads of the same rows. Writes take varargs:
 * insert replaces any row with the same primary key, so it also works as an upsert, while update
 * and delete find rows by primary key alone. Reads are ordered by each table's own sort column.
 */
package io.legado.app.data.dao

import androidx.room3.Dao
import androidx.room3.Delete
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import androidx.room3.Update
import io.legado.app.data.entities.DictRule
import io.legado.app.data.entities.KeyboardAssist
import io.legado.app.data.entities.ReplaceRule
import io.legado.app.data.entities.SourceFilterRule
import io.legado.app.data.entities.TxtTocRule
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Dao
interface ReplaceRuleDao {
    /**
     * `order` is quoted because ORDER is an SQL keyword; unquoted, the query would not parse.
     */
    @Query("SELECT * FROM replace_rules ORDER BY `order`")
    fun flowAll(): Flow<List<ReplaceRule>>

    @Query("SELECT * FROM replace_rules ORDER BY `order`")
    suspend fun all(): List<ReplaceRule>

    @Query("SELECT * FROM replace_rules WHERE isEnabled = 1 ORDER BY `order`")
    suspend fun allEnabled(): List<ReplaceRule>

    @Query("SELECT * FROM replace_rules WHERE id = :id")
    suspend fun findById(id: Long): ReplaceRule?

    @Query("SELECT `group` FROM replace_rules WHERE TRIM(IFNULL(`group`, '')) != ''")
    fun flowGroupFields(): Flow<List<String>>

    /**
     * Drops null and blank groups: rows with groups null, "  " and "A,B" return only "A,B", as
     * stored and unsplit.
     */
    @Query("SELECT `group` FROM replace_rules WHERE TRIM(IFNULL(`group`, '')) != ''")
    suspend fun groupFields(): List<String>

    /**
     * Passes every emission of the group texts through splitGroups, so it follows each change to
     * replace_rules.
     */
    fun flowGroups(): Flow<List<String>> = flowGroupFields().map(::splitGroups)

    suspend fun allGroups(): List<String> = splitGroups(groupFields())

    /**
     * MAX gives NULL on an empty table, which IFNULL turns into 0; orders 3 and 7 give 7.
     */
    @Query("SELECT IFNULL(MAX(`order`), 0) FROM replace_rules")
    suspend fun maxOrder(): Int

    /**
     * A rule whose id already exists overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(vararg rule: ReplaceRule)

    @Update
    suspend fun update(vararg rule: ReplaceRule)

    @Delete
    suspend fun delete(vararg rule: ReplaceRule)
}

@Dao
interface TxtTocRuleDao {
    @Query("SELECT * FROM txt_toc_rules ORDER BY serialNumber")
    fun flowAll(): Flow<List<TxtTocRule>>

    @Query("SELECT * FROM txt_toc_rules ORDER BY serialNumber")
    suspend fun all(): List<TxtTocRule>

    /**
     * The flag column is named enable here, unlike isEnabled and enabled in the other tables.
     */
    @Query("SELECT * FROM txt_toc_rules WHERE enable = 1 ORDER BY serialNumber")
    suspend fun allEnabled(): List<TxtTocRule>

    @Query("SELECT * FROM txt_toc_rules WHERE id = :id")
    suspend fun get(id: Long): TxtTocRule?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(vararg rule: TxtTocRule)

    @Update
    suspend fun update(vararg rule: TxtTocRule)

    @Delete
    suspend fun delete(vararg rule: TxtTocRule)
}

@Dao
interface DictRuleDao {
    @Query("SELECT * FROM dict_rules ORDER BY sortNumber")
    fun flowAll(): Flow<List<DictRule>>

    @Query("SELECT * FROM dict_rules ORDER BY sortNumber")
    suspend fun all(): List<DictRule>

    @Query("SELECT * FROM dict_rules WHERE enabled = 1 ORDER BY sortNumber")
    suspend fun allEnabled(): List<DictRule>

    @Query("SELECT * FROM dict_rules WHERE name = :name")
    suspend fun getByName(name: String): DictRule?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(vararg rule: DictRule)

    @Update
    suspend fun update(vararg rule: DictRule)

    @Delete
    suspend fun delete(vararg rule: DictRule)
}

@Dao
interface SourceFilterRuleDao {
    @Query("SELECT * FROM source_filter_rules ORDER BY `order`")
    fun flowAll(): Flow<List<SourceFilterRule>>

    @Query("SELECT * FROM source_filter_rules ORDER BY `order`")
    suspend fun all(): List<SourceFilterRule>

    /** Rules of [scope] and the rules without a scope. */
    @Query("SELECT * FROM source_filter_rules WHERE scope IS NULL OR scope = '' OR scope = :scope ORDER BY `order`")
    suspend fun inScope(scope: String): List<SourceFilterRule>

    /**
     * The id is a UUID string here, not a Long as in the replace and TXT rule tables.
     */
    @Query("SELECT * FROM source_filter_rules WHERE id = :id")
    suspend fun findById(id: String): SourceFilterRule?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(vararg rule: SourceFilterRule)

    @Update
    suspend fun update(vararg rule: SourceFilterRule)

    @Delete
    suspend fun delete(vararg rule: SourceFilterRule)
}

@Dao
interface KeyboardAssistsDao {
    @get:Query("SELECT * FROM keyboard_assists ORDER BY serialNo")
    val flowAll: Flow<List<KeyboardAssist>>

    /**
     * The key is type plus key, so an assist with the same pair replaces the old row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(vararg item: KeyboardAssist)

    @Update
    suspend fun update(vararg item: KeyboardAssist)

    @Delete
    suspend fun delete(vararg item: KeyboardAssist)
}
