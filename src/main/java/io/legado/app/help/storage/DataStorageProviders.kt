/*
 * DataStorage reads the backup folder path from AppFilesDirs on each access; DataStorageProviders
 * is its registry.
 */
package io.legado.app.help.storage

import io.legado.app.help.file.AppFilesDirs
import io.legado.app.utils.ProviderRegistry

class DataStorage(private val dirs: AppFilesDirs) {
    val defaultBackupDir: String get() = dirs.backupDir.path
}

object DataStorageProviders : ProviderRegistry<DataStorage>()
