/*
 * Cleanup for a photo viewer effect that turns the window's light icon overlay off when the effect
 * is disposed.
 */
package io.legado.app.ui.widget.dialog

import androidx.compose.runtime.DisposableEffectResult
import io.legado.app.ui.root.WindowController

internal class PhotoViewLightIconDisposable(
    private val windowController: WindowController,
) : DisposableEffectResult {
    override fun dispose() {
        windowController.setLightIconOverlay(false)
    }
}
