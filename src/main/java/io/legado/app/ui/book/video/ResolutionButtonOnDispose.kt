/*
 * Compose effect cleanup that reports the resolution control as no longer visible on disposal.
 */
package io.legado.app.ui.book.video

import androidx.compose.runtime.DisposableEffectResult

private class ResolutionButtonOnDispose(
    private val onVisibleChange: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onVisibleChange(false)
    }
}
