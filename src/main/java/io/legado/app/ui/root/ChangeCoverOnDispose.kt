/*
 * Calls onCleared on the given ChangeCoverViewModelShared when the DisposableEffect returning this
 * result is disposed.
 */
package io.legado.app.ui.root

import androidx.compose.runtime.DisposableEffectResult
import io.legado.app.ui.book.changecover.ChangeCoverViewModelShared

internal class ChangeCoverOnDispose(
    private val viewModel: ChangeCoverViewModelShared,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.onCleared()
    }
}
