/*
 * Reads the file at the given path as text through BackupFileOps.
 */
package io.legado.app.ui.route

import io.legado.app.help.storage.BackupFileOps

internal class ReadBackupText(private val path: String) {
    fun run() = BackupFileOps.readText(path)
}
