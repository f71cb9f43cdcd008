/*
 * Cleanup that runs when a web view effect is disposed, so that anything waiting on the source's
 * verification result is released even if no result was saved.
 */
package io.legado.app.ui.browser

import androidx.compose.runtime.DisposableEffectResult

import io.legado.app.help.source.SourceVerificationHelpShared
import io.legado.app.ui.root.AppRoute

internal class SourceVerificationDisposable(
    private val spec: AppRoute.WebView,
) : DisposableEffectResult {
    override fun dispose() {
        // Routes with an empty source key have no entry in the shared helper, so disposal does
        // nothing for them.
        if (spec.sourceKey.isNotEmpty()) {
            // An empty result is stored only when none exists, so a saved result is kept and a
            // woken waiter never reads null.
            if (SourceVerificationHelpShared.getResult(spec.sourceKey) == null) {
                SourceVerificationHelpShared.setResult(spec.sourceKey, "")
            }
            SourceVerificationHelpShared.notifyResultArrived(spec.sourceKey)
            // Login routes also signal that login has finished, after the result notification.
            if (spec.isLogin) {
                SourceVerificationHelpShared.notifyLoginFinished(spec.sourceKey)
            }
        }
    }
}
