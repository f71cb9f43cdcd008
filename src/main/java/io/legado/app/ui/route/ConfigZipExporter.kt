/*
 * Has the shared read-book config build its config zip and returns the string that call yields.
 */
package io.legado.app.ui.route

import io.legado.app.help.config.ReadBookConfigShared

internal class ConfigZipExporter(
    private val readBookConfig: ReadBookConfigShared,
) {
    suspend fun export(): String {
        return readBookConfig.exportConfigZip()
    }
}
