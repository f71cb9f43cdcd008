/*
 * Hands raw bytes to the shared read-book config's import and returns the resulting style config.
 */
package io.legado.app.ui.route

import io.legado.app.help.config.ReadBookConfigShared
import io.legado.app.help.config.ReadStyleConfig

internal class ConfigImporter(
    private val readBookConfig: ReadBookConfigShared,
    private val bytes: ByteArray,
) {
    suspend fun importConfig(): ReadStyleConfig = readBookConfig.import(bytes)
}
