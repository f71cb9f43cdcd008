/*
 * Links the shared view model's cleanup to the Compose effect that returns this object.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.DisposableEffectResult
import io.legado.app.ui.book.changesource.ChangeBookSourceViewModelShared

internal class ChangeSourceDisposeEffect(
    private val viewModel: ChangeBookSourceViewModelShared
) : DisposableEffectResult {
    /**
     * Runs onCleared when the effect is disposed, that is, when it leaves composition or its keys
     * change.
     */
    override fun dispose() = viewModel.onCleared()
}
