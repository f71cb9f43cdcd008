/*
 * Acts as a disposable effect result that clears the whole screen model store when disposed.
 */
package io.legado.app.ui.root

import androidx.compose.runtime.DisposableEffectResult

internal class ScreenModelDisposeResult(
    private val screenModelStore: ScreenModelStore
) : DisposableEffectResult {
    override fun dispose() {
        screenModelStore.clear()
    }
}
