/*
 * Room database for the twelve entity tables listed in @Database, opened through the bundled
 * SQLite driver with queries on Dispatchers.IO. Each table is reached through its abstract DAO
 * property. Object-valued columns pass through Converters, which store them as JSON text using
 * dataJson. create opens the file, and runInTransactionSuspending lets several DAO calls commit or
 * roll back together.
 */
package io.legado.app.data

import androidx.room3.ColumnTypeConverter
import androidx.room3.ColumnTypeConverters
import androidx.room3.Database
import androidx.room3.Room
import androidx.room3.RoomDatabase
import androidx.room3.withWriteTransaction
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import io.legado.app.data.dao.BookChapterDao
import io.legado.app.data.dao.BookDao
import io.legado.app.data.dao.BookGroupDao
import io.legado.app.data.dao.BookSourceDao
import io.legado.app.data.dao.BookmarkDao
import io.legado.app.data.dao.DictRuleDao
import io.legado.app.data.dao.KeyboardAssistsDao
import io.legado.app.data.dao.ReadRecordDao
import io.legado.app.data.dao.ReplaceRuleDao
import io.legado.app.data.dao.ServerDao
import io.legado.app.data.dao.SourceFilterRuleDao
import io.legado.app.data.dao.TxtTocRuleDao
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.BookGroup
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.Bookmark
import io.legado.app.data.entities.DictRule
import io.legado.app.data.entities.KeyboardAssist
import io.legado.app.data.entities.ReadRecord
import io.legado.app.data.entities.ReplaceRule
import io.legado.app.data.entities.Server
import io.legado.app.data.entities.SourceFilterRule
import io.legado.app.data.entities.TxtTocRule
import io.legado.app.data.entities.rule.BookInfoRule
import io.legado.app.data.entities.rule.ContentRule
import io.legado.app.data.entities.rule.ExploreRule
import io.legado.app.data.entities.rule.ReviewRule
import io.legado.app.data.entities.rule.SearchRule
import io.legado.app.data.entities.rule.TocRule
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json

/** Json of the columns that hold objects, lenient so that older rows still load. */
internal val dataJson = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

/**
 * A new entity must be listed here and given an abstract DAO property below; the schema version
 * stays 1 and no schema file is exported.
 */
@Database(
    entities = [
        Book::class, BookChapter::class, BookSource::class, BookGroup::class, Bookmark::class, ReadRecord::class,
        ReplaceRule::class, TxtTocRule::class, DictRule::class, SourceFilterRule::class, KeyboardAssist::class,
        Server::class,
    ],
    version = 1,
    exportSchema = false,
)
/**
 * Registering Converters here applies them to every entity and DAO, so the ReadConfig parameter of
 * BookDao.updateReadConfig is also stored through fromReadConfig.
 */
@ColumnTypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Room's generated code implements each abstract DAO property.
     */
    abstract val bookDao: BookDao
    abstract val bookChapterDao: BookChapterDao
    abstract val bookSourceDao: BookSourceDao
    abstract val bookGroupDao: BookGroupDao
    abstract val bookmarkDao: BookmarkDao
    abstract val readRecordDao: ReadRecordDao
    abstract val replaceRuleDao: ReplaceRuleDao
    abstract val txtTocRuleDao: TxtTocRuleDao
    abstract val dictRuleDao: DictRuleDao
    abstract val sourceFilterRuleDao: SourceFilterRuleDao
    abstract val keyboardAssistsDao: KeyboardAssistsDao
    abstract val serverDao: ServerDao

    /** Runs [block] in one write transaction; the DAO calls in it join the transaction. */
    suspend fun <R> runInTransactionSuspending(block: suspend () -> R): R = withWriteTransaction { block() }

    companion object {
        /** Opens (or creates) the database kept in [file]. */
        fun create(file: File): AppDatabase {
            // Missing parent folders are created first; a bare file name has no parent and skips
            // this step.
            file.parentFile?.mkdirs()
            // The absolute path keeps the database in the same place whatever the working folder.
            return Room.databaseBuilder<AppDatabase>(file.absolutePath)
                .setDriver(BundledSQLiteDriver())
                .setQueryCoroutineContext(Dispatchers.IO)
                .build()
        }
    }
}

/** Stores the object columns as JSON text. */
internal class Converters {
    /**
     * readConfig always decodes to a value: a null or unreadable column yields a default
     * ReadConfig instead of failing the row.
     */
    @ColumnTypeConverter fun fromReadConfig(v: Book.ReadConfig): String = dataJson.encodeToString(Book.ReadConfig.serializer(), v)
    @ColumnTypeConverter fun toReadConfig(s: String?): Book.ReadConfig =
        s?.let { runCatching { dataJson.decodeFromString(Book.ReadConfig.serializer(), it) }.getOrNull() } ?: Book.ReadConfig()

    /**
     * Rule columns keep null as SQL NULL, and unlike readConfig a decoding error is not caught
     * here but is thrown from the query that reads the row.
     */
    @ColumnTypeConverter fun fromSearch(v: SearchRule?): String? = v?.let { dataJson.encodeToString(SearchRule.serializer(), it) }
    @ColumnTypeConverter fun toSearch(s: String?): SearchRule? = s?.let { dataJson.decodeFromString(SearchRule.serializer(), it) }
    @ColumnTypeConverter fun fromExplore(v: ExploreRule?): String? = v?.let { dataJson.encodeToString(ExploreRule.serializer(), it) }
    @ColumnTypeConverter fun toExplore(s: String?): ExploreRule? = s?.let { dataJson.decodeFromString(ExploreRule.serializer(), it) }
    @ColumnTypeConverter fun fromInfo(v: BookInfoRule?): String? = v?.let { dataJson.encodeToString(BookInfoRule.serializer(), it) }
    @ColumnTypeConverter fun toInfo(s: String?): BookInfoRule? = s?.let { dataJson.decodeFromString(BookInfoRule.serializer(), it) }
    @ColumnTypeConverter fun fromToc(v: TocRule?): String? = v?.let { dataJson.encodeToString(TocRule.serializer(), it) }
    @ColumnTypeConverter fun toToc(s: String?): TocRule? = s?.let { dataJson.decodeFromString(TocRule.serializer(), it) }
    @ColumnTypeConverter fun fromContent(v: ContentRule?): String? = v?.let { dataJson.encodeToString(ContentRule.serializer(), it) }
    @ColumnTypeConverter fun toContent(s: String?): ContentRule? = s?.let { dataJson.decodeFromString(ContentRule.serializer(), it) }
    @ColumnTypeConverter fun fromReview(v: ReviewRule?): String? = v?.let { dataJson.encodeToString(ReviewRule.serializer(), it) }
    @ColumnTypeConverter fun toReview(s: String?): ReviewRule? = s?.let { dataJson.decodeFromString(ReviewRule.serializer(), it) }
}
