/*
 * Ties the shared view model's cleanup to the Compose effect that returns this object.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.DisposableEffectResult
import io.legado.app.ui.book.changesource.ChangeBookSourceViewModelShared

internal class ChangeChapterDisposeEffect(
    private val viewModel: ChangeBookSourceViewModelShared
) : DisposableEffectResult {
    /**
     * Called when the effect leaves composition or its keys change, which runs onCleared on the
     * view model.
     */
    override fun dispose() = viewModel.onCleared()
}
