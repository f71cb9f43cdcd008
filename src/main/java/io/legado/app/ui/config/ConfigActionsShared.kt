/*
 * Offers two maintenance actions that run on the IO dispatcher. One empties the book storage
 * cache, the app cache directory and the active reader's chapter text. The other deletes chapters
 * and books not on the shelf, merges read records, then runs VACUUM.
 */
package io.legado.app.ui.config

import androidx.room3.executeSQL
import androidx.room3.useWriterConnection
import io.legado.app.data.AppDatabase
import io.legado.app.data.AppDatabaseProviders
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.ReadRecord
import io.legado.app.help.FileUtilsCommon
import io.legado.app.help.book.BookStorageProviders
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.file.AppFilesDirs
import io.legado.app.model.ActiveReadBookRegistry
import kotlinx.coroutines.withContext

internal object ConfigActionsShared {

    suspend fun clearCache() = withContext(ioDispatcher) {
        BookStorageProviders.get().clearCache()
        FileUtilsCommon.delete(AppFilesDirs.get().cacheDir)
        // Skipped when the registry holds no current book.
        ActiveReadBookRegistry.current?.clearTextChapter()
    }

    suspend fun shrinkDatabase() {
        withContext(ioDispatcher) {
            val appDb = AppDatabaseProviders.get().appDb
            appDb.bookChapterDao.deleteNotShelfBookChapters()
            appDb.bookDao.deleteNotShelfBook()
            compactReadRecords(appDb)
            // VACUUM runs last so the file shrinks after every deletion. SQLite does not allow it
            // inside a transaction, so it runs directly on the writer connection.
            appDb.useWriterConnection {
                it.executeSQL("VACUUM")
            }
        }
    }

    private suspend fun compactReadRecords(db: AppDatabase) {
        val originalRecords = db.readRecordDao.all()
        // Zero or one record cannot merge, so only the read happens.
        if (originalRecords.size <= 1) return
        val compactedRecords = ReadRecord.mergeIntervals(originalRecords)
        // Rewrites only when merging shortened the list; 5 records merging to 3 proceed, while 5
        // staying 5 return.
        if (compactedRecords.size >= originalRecords.size) return
        // Clear and insert run in one transaction block, so the replacement happens as a single
        // unit.
        AppDbProviders.get().runInTransactionSuspending {
            db.readRecordDao.clear()
            db.readRecordDao.insert(*compactedRecords.toTypedArray())
        }
    }

}
