/*
 * Removes its token from the drag exclusion when the owning effect is disposed.
 */
package io.legado.app.ui.compose.component

import androidx.compose.runtime.DisposableEffectResult

internal class SheetDragExclusionDisposable(
    private val exclusion: SheetDragExclusion,
    private val token: Any
) : DisposableEffectResult {

    override fun dispose() {
        exclusion.remove(token)
    }
}
