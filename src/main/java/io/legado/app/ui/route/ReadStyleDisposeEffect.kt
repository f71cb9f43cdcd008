/*
 * Saves the reading style config whenever Compose disposes the effect, on leaving composition or
 * on a key change.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.DisposableEffectResult
import io.legado.app.help.config.ReadBookConfigShared

/** 释放时保存阅读样式配置。 */
class ReadStyleDisposeEffect(
    private val readBookConfig: ReadBookConfigShared,
) : DisposableEffectResult {
    override fun dispose() {
        readBookConfig.save()
    }
}
