/*
 * Copies the file at the temporary zip path to the chosen save path using the backup file helpers.
 */
package io.legado.app.ui.route

import io.legado.app.help.storage.BackupFileOps

internal class ConfigZipCopier(
    private val tempZipPath: String,
    private val savePath: String,
) {
    suspend fun copy() {
        BackupFileOps.copyFile(tempZipPath, savePath)
    }
}
