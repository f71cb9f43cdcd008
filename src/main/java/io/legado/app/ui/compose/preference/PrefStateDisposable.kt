/*
 * Wraps a callback as a DisposableEffectResult, so an effect's cleanup runs it.
 */
package io.legado.app.ui.compose.preference

import androidx.compose.runtime.DisposableEffectResult

/** 在 effect 离开组合时执行 dispose 回调。 */
class PrefStateDisposable(private val disposeAction: () -> Unit) : DisposableEffectResult {
    override fun dispose() = disposeAction()
}
