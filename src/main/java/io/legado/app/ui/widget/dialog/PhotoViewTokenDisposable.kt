/*
 * Cleanup for a photo viewer effect that releases the shared viewer token when the effect is
 * disposed.
 */
package io.legado.app.ui.widget.dialog

import androidx.compose.runtime.DisposableEffectResult
import io.legado.app.ui.root.PhotoSharedState

internal class PhotoViewTokenDisposable(
    private val photoShared: PhotoSharedState,
    private val photoToken: String,
) : DisposableEffectResult {
    override fun dispose() {
        // Clearing only on a match leaves a token set by a newer viewer untouched.
        if (photoShared.viewerToken == photoToken) photoShared.viewerToken = null
    }
}
