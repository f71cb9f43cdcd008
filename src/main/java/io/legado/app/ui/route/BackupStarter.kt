/*
 * Resolves a backup directory and starts a backup through the injected callback, passing the
 * WebDav-upload flag along. A saved directory preference comes first. With none, the storage
 * provider's default directory is used. With neither, or when the saved one is not writable, the
 * user picks a directory on the IO dispatcher. That choice is saved and shown in the screen
 * summary before the backup begins.
 */
package io.legado.app.ui.route

import io.legado.app.help.config.PreferenceProvider
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.storage.DataStorageProviders
import io.legado.app.ui.config.BackupConfigScreenModel
import io.legado.app.ui.config.BackupConfigUiEvent
import io.legado.app.ui.root.PlatformServiceProviders
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class BackupStarter(
    private val pref: PreferenceProvider,
    private val startBackup: (String, Boolean) -> Unit,
    private val screenModel: () -> BackupConfigScreenModel,
) : (Boolean) -> Unit {
    override fun invoke(uploadToWebDav: Boolean) {
        val features = PlatformServiceProviders.get()
        val backupPath = pref.getStringOrNull("backupUri")
        val defaultDir = DataStorageProviders.getOrNull()?.defaultBackupDir
        when {
            // A blank saved path with a known default directory starts at once, with no coroutine
            // and no preference written.
            backupPath.isNullOrBlank() && defaultDir != null -> {
                startBackup(defaultDir, uploadToWebDav)
            }
            backupPath.isNullOrBlank() -> {
                screenModel().scope.launch {
                    // A null pick result ends the coroutine without saving anything or starting a
                    // backup.
                    val uriString = withContext(ioDispatcher) { features.files.pickDirectory() }
                    if (uriString != null) {
                        // Stored before starting, so later calls go straight to the write check.
                        pref.putString("backupUri", uriString)
                        screenModel().dispatch(BackupConfigUiEvent.UpdateBackupPathSummary(uriString))
                        startBackup(uriString, uploadToWebDav)
                    }
                }
            }
            else -> {
                screenModel().scope.launch {
                    // The write check runs off the main thread.
                    val canWrite = withContext(ioDispatcher) { features.files.checkWrite(backupPath) }
                    if (canWrite) {
                        startBackup(backupPath, uploadToWebDav)
                    } else {
                        // Saved directory is not writable: ask for a new one
                        val uriString = withContext(ioDispatcher) { features.files.pickDirectory() }
                        if (uriString != null) {
                            pref.putString("backupUri", uriString)
                            screenModel().dispatch(BackupConfigUiEvent.UpdateBackupPathSummary(uriString))
                            startBackup(uriString, uploadToWebDav)
                        }
                    }
                }
            }
        }
    }
}
