/*
 * Reads the text of a rule-import file at the given path through BackupFileOps.
 */
package io.legado.app.ui.root

import io.legado.app.help.storage.BackupFileOps

internal suspend fun readRuleImportText(path: String): String? {
    return BackupFileOps.readText(path)
}
