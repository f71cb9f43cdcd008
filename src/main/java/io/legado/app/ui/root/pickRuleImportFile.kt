/*
 * Asks the platform file service to pick a file limited to text files.
 */
package io.legado.app.ui.root

internal suspend fun pickRuleImportFile(): String? {
    return PlatformServiceProviders.get().files.pickFile(FileFilter.text)
}
