package io.legado.app.help

import io.legado.app.help.file.AppFilesDirs
import io.legado.app.utils.ProviderRegistry
import java.io.File
import java.security.MessageDigest

/**
 * Small text values stored one per file. With readOnBackup the value lives in the data folder
 * (kept by backups and cache clearing), otherwise in the cache folder.
 */
class FileCache(private val dirs: AppFilesDirs) {
    private fun file(key: String, readOnBackup: Boolean): File {
        val name = MessageDigest.getInstance("MD5").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }
        return File(File(if (readOnBackup) dirs.dataDir else dirs.cacheDir, "fileCache"), name)
    }

    fun getAsString(key: String, readOnBackup: Boolean = false): String? =
        file(key, readOnBackup).takeIf { it.isFile }?.readText()

    fun put(key: String, value: String, readOnBackup: Boolean = false) {
        val f = file(key, readOnBackup)
        f.parentFile.mkdirs()
        f.writeText(value)
    }
}

object FileCacheProviders : ProviderRegistry<FileCache>()
