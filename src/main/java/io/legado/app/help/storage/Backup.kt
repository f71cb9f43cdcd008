/*
 * Backups: a zip of the database tables as JSON and the settings files; restore reads such a zip
 * back, less what the restore-ignore list keeps local.
 */
package io.legado.app.help.storage

import io.legado.app.constant.AppLog
import io.legado.app.data.AppDatabase
import io.legado.app.data.AppDbProviders
import io.legado.app.help.config.AppConfigProviders
import io.legado.app.help.config.FilePreferences
import io.legado.app.help.config.LocalConfigProviders
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.help.config.ReadBookConfigProviders
import io.legado.app.help.config.ReadBookConfigShared
import io.legado.app.help.config.ThemeConfigProviders
import io.legado.app.help.config.ThemeConfigStore
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.file.AppFilesDirs
import io.legado.app.utils.KS_JSON
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.serializer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Properties
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * One database table in a backup: its zip entry name, its row serializer, how to read every row
 * and how to insert rows.
 */
private class Table<T>(val file: String, val ser: KSerializer<T>, val all: suspend AppDatabase.() -> List<T>, val insert: suspend AppDatabase.(List<T>) -> Unit)

/**
 * Reified T lets serializer<T>() be resolved from the row type the lambdas use, so no entry below
 * names a serializer.
 */
private inline fun <reified T> table(file: String, noinline all: suspend AppDatabase.() -> List<T>, noinline insert: suspend AppDatabase.(List<T>) -> Unit) =
    Table(file, serializer<T>(), all, insert)

/**
 * Backup writes the tables in this order and restore inserts them in it. On restore, a table with
 * no entry in the zip is skipped.
 */
private val tables = listOf(
    table("bookshelf.json", { bookDao.all() }, { bookDao.insert(*it.toTypedArray()) }),
    table("bookGroup.json", { bookGroupDao.all() }, { bookGroupDao.insert(*it.toTypedArray()) }),
    table("bookSource.json", { bookSourceDao.all() }, { bookSourceDao.insert(*it.toTypedArray()) }),
    table("bookmark.json", { bookmarkDao.flowAll().first() }, { bookmarkDao.insert(*it.toTypedArray()) }),
    table("readRecord.json", { readRecordDao.all() }, { readRecordDao.insert(*it.toTypedArray()) }),
    table("replaceRule.json", { replaceRuleDao.all() }, { replaceRuleDao.insert(*it.toTypedArray()) }),
    table("txtTocRule.json", { txtTocRuleDao.all() }, { txtTocRuleDao.insert(*it.toTypedArray()) }),
    table("dictRule.json", { dictRuleDao.all() }, { dictRuleDao.insert(*it.toTypedArray()) }),
    table("sourceFilterRule.json", { sourceFilterRuleDao.all() }, { sourceFilterRuleDao.insert(*it.toTypedArray()) }),
    table("keyboardAssists.json", { keyboardAssistsDao.flowAll.first() }, { keyboardAssistsDao.insert(*it.toTypedArray()) }),
    table("servers.json", { serverDao.flowAll().first() }, { serverDao.insert(*it.toTypedArray()) }),
)

/**
 * These names are both the files in dataDir and the zip entry names.
 */
private const val PREFS = "config.properties"
private const val THEMES = "themeConfig.json"
private const val READ_CONFIG = "readConfig.json"

/** Settings that name files of this machine: restore keeps the local values. */
private val localKeys = setOf("backupUri", "imageSaveDir", "fontFolder", "welcomeImagePath", "welcomeImagePathDark",
    "backgroundImage", "backgroundImageNight", "defaultCover", "defaultCoverDark")

object Backup {
    /** Writes a new backup zip into the cache folder and returns it. */
    suspend fun backup(): File = withContext(ioDispatcher) {
        val db = AppDbProviders.get()
        // Keeps only letters, digits and '_' so the name can go into a file name. For example, "My
        // PC-1" becomes "MyPC1".
        val device = AppConfigProviders.get().webDavDeviceName.filter { it.isLetterOrDigit() || it == '_' }
        // The name is "backup", a timestamp down to the second, then "-device" only when the
        // filtered name is not empty, then ".zip".
        val name = "backup" + SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(Date()) + (if (device.isEmpty()) "" else "-$device") + ".zip"
        val zip = File(AppFilesDirs.get().cacheDir, name)
        // use closes the stream, which finishes the zip before the file is returned.
        ZipOutputStream(zip.outputStream()).use { out ->
            fun put(entry: String, bytes: ByteArray) {
                out.putNextEntry(ZipEntry(entry)); out.write(bytes); out.closeEntry()
            }
            // Each table is read in full and encoded as one JSON array.
            tables.forEach { t -> put(t.file, encode(t, db).toByteArray()) }
            // Settings files that do not exist yet are left out of the zip.
            listOf(PREFS, THEMES, READ_CONFIG).map { File(AppFilesDirs.get().dataDir, it) }.filter { it.isFile }
                .forEach { put(it.name, it.readBytes()) }
        }
        zip
    }

    // The row serializer is wrapped in ListSerializer because all() returns a list.
    private suspend fun <T> encode(t: Table<T>, db: AppDatabase) = KS_JSON.encodeToString(ListSerializer(t.ser), t.all(db))
}

object RestoreShared {
    /** Restores the backup zip at [path]; false (and a log entry) when it could not be read. */
    suspend fun restoreFromZip(path: String): Boolean = withContext(ioDispatcher) {
        // Any failure, such as an unreadable zip, bad JSON or a database error, is logged with a
        // toast and returned as false.
        runCatching {
            ZipFile(path).use { zip ->
                val texts = zip.entries().asSequence().filter { !it.isDirectory }
                    .associate { File(it.name).name to zip.getInputStream(it).use { s -> s.readBytes() } }
                val db = AppDbProviders.get()
                // All tables are inserted in one transaction. If one table throws, the tables
                // before it roll back and restoreSettings is never reached.
                db.runInTransactionSuspending { tables.forEach { t -> texts[t.file]?.let { decode(t, db, it.decodeToString()) } } }
                // Settings are restored only after the database restore succeeded.
                restoreSettings(texts)
            }
        }.onFailure { AppLog.put("Restore failed: ${it.message}", it, toast = true) }.isSuccess
    }

    private suspend fun <T> decode(t: Table<T>, db: AppDatabase, json: String) =
        t.insert(db, KS_JSON.decodeFromString(ListSerializer(t.ser), json))

    private fun restoreSettings(files: Map<String, ByteArray>) {
        val dataDir = AppFilesDirs.get().dataDir
        val ignore = BackupConfigShared.ignoreConfig
        files[PREFS]?.let { bytes ->
            val props = Properties().apply { load(bytes.inputStream()) }
            val prefs = PreferenceProviders.get()
            // A key is restored only if it is not machine-local, not in an ignored group, and
            // differs from the current value. For example, with "themeMode" ignored,
            // "colorPrimary" is skipped.
            val keys = props.stringPropertyNames().filter { key ->
                key !in localKeys && BackupConfigShared.prefGroups.none { (g, match) -> ignore[g] == true && match(key) } &&
                    prefs.getStringOrNull(key) != props.getProperty(key)
            }
            keys.forEach { prefs.putString(it, props.getProperty(it)) }
            // The UI is rebuilt only when the theme changed.
            if (keys.any(BackupConfigShared.prefGroups[0].second)) ThemeConfigProviders.get().applyThemeMode()
        }
        if (ignore["themeConfig"] != true) files[THEMES]?.let {
            File(dataDir, THEMES).writeBytes(it)
            // A new store is registered so later get() calls read the restored list, not the one
            // loaded before.
            ThemeConfigProviders.register(ThemeConfigStore(File(dataDir, THEMES)))
        }
        if (ignore["readConfig"] != true) files[READ_CONFIG]?.let {
            File(dataDir, READ_CONFIG).writeBytes(it)
            // Registered again for the same reason as the theme store, so the restored reading
            // styles are used.
            ReadBookConfigProviders.register(ReadBookConfigShared(File(dataDir, READ_CONFIG)))
        }
    }
}

/** What a restore may leave as it is on this machine; the choice is kept in the local settings. */
object BackupConfigShared {
    /**
     * These keys pair up by index with ignoreTitle. Two of them also name a group in prefGroups.
     */
    val ignoreKeys = arrayOf("readConfig", "themeConfig", "themeMode", "bookshelfLayout")
    val ignoreTitle = arrayOf("Reading styles", "Theme list", "Theme mode and colours", "Bookshelf and search layout")

    /** Settings keys that belong to an ignore group. */
    internal val prefGroups: List<Pair<String, (String) -> Boolean>> = listOf(
        "themeMode" to { k -> k == "themeMode" || k.startsWith("color") || k == "fontScale" },
        "bookshelfLayout" to { k -> k.startsWith("bookshelf") || k == "searchLayout" },
    )

    /**
     * Null when no local config is registered. Then every flag reads false and saving does
     * nothing.
     */
    private val store: FilePreferences? get() = LocalConfigProviders.getOrNull()

    /**
     * Read once, when the object is first used. From then on the map is the live choice, and
     * saveIgnoreConfig stores it.
     */
    val ignoreConfig: MutableMap<String, Boolean> = ignoreKeys.associateWith { store?.getBoolean("restoreIgnore.$it", false) ?: false }.toMutableMap()

    /**
     * Each flag is written as "restoreIgnore.<key>", the key it is read from above.
     */
    fun saveIgnoreConfig() = ignoreConfig.forEach { (k, v) -> store?.putBoolean("restoreIgnore.$k", v) }
}
