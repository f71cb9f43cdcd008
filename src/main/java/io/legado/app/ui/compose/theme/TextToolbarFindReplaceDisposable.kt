/*
 * On dispose, clears the state's find-and-replace action, but only if it is still the one this
 * result registered.
 */
package io.legado.app.ui.compose.theme

import androidx.compose.runtime.DisposableEffectResult

private class TextToolbarFindReplaceDisposable(
    private val state: AppTextMenuState,
    private val registeredAction: (() -> Unit)?,
) : DisposableEffectResult {
    override fun dispose() {
        // The identity check stops a newer action registered by another effect from being wiped
        // out.
        if (state.findReplaceAction === registeredAction) {
            state.findReplaceAction = null
        }
    }
}
