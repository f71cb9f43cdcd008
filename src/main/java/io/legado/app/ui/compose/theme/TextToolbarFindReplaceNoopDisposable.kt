/*
 * Effect result whose dispose does nothing, so disposing it leaves all state untouched.
 */
package io.legado.app.ui.compose.theme

import androidx.compose.runtime.DisposableEffectResult

private class TextToolbarFindReplaceNoopDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
