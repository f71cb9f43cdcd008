/*
 * Defines a key/value settings interface and an implementation backed by a properties file. The
 * typed getters and putters sit on string storage: numbers and booleans are written as text and
 * parsed back. The default is returned when a key is absent or its text does not parse. The file
 * is loaded once at construction and rewritten whole on each put.
 */
package io.legado.app.help.config

import io.legado.app.utils.ProviderRegistry
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Properties

/** Key/value settings. A null string removes the key. */
interface PreferenceProvider {
    fun getInt(key: String, default: Int = 0): Int
    fun putInt(key: String, value: Int)
    fun getLong(key: String, default: Long = 0L): Long
    fun putLong(key: String, value: Long)
    fun getBoolean(key: String, default: Boolean = false): Boolean
    fun putBoolean(key: String, value: Boolean)
    fun getString(key: String, default: String = ""): String = getStringOrNull(key) ?: default
    fun getStringOrNull(key: String): String?
    fun putString(key: String, value: String?)
    fun remove(key: String)
}

object PreferenceProviders : ProviderRegistry<PreferenceProvider>()

/** Settings kept in a properties file, rewritten (atomically) on every change. */
open class FilePreferences(private val file: File) : PreferenceProvider {
    private val props = Properties().apply {
        // A missing file starts with no settings.
        if (file.isFile) file.inputStream().use { load(it) }
    }

    override fun getInt(key: String, default: Int) = getStringOrNull(key)?.toIntOrNull() ?: default
    override fun putInt(key: String, value: Int) = putString(key, value.toString())
    override fun getLong(key: String, default: Long) = getStringOrNull(key)?.toLongOrNull() ?: default
    override fun putLong(key: String, value: Long) = putString(key, value.toString())
    /**
     * Parsing is strict: only "true" or "false" count, so "TRUE" or "1" gives the default.
     */
    override fun getBoolean(key: String, default: Boolean) = getStringOrNull(key)?.toBooleanStrictOrNull() ?: default
    override fun putBoolean(key: String, value: Boolean) = putString(key, value.toString())
    override fun getStringOrNull(key: String): String? = props.getProperty(key)
    override fun remove(key: String) = putString(key, null)

    override fun putString(key: String, value: String?): Unit = synchronized(props) {
        if (value == null) props.remove(key) else props.setProperty(key, value)
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        // Writes a temp file and then moves it over the real one, so the settings file is never
        // seen half written.
        tmp.outputStream().use { props.store(it, null) }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
