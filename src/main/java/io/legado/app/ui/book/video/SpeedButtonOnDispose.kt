/*
 * Compose effect cleanup that reports the speed control as no longer visible on disposal.
 */
package io.legado.app.ui.book.video

import androidx.compose.runtime.DisposableEffectResult

private class SpeedButtonOnDispose(
    private val onVisibleChange: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onVisibleChange(false)
    }
}
