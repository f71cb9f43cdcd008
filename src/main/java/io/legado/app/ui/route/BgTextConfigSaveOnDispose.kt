/*
 * Compose calls dispose when the effect leaves composition or its keys change, so each such exit
 * writes the shared read config.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.DisposableEffectResult

import io.legado.app.help.config.ReadBookConfigShared

/** Saves the read config when the screen leaves composition. */
internal class BgTextConfigSaveOnDispose(
    private val readBookConfig: ReadBookConfigShared,
) : DisposableEffectResult {
    override fun dispose() {
        readBookConfig.save()
    }
}
