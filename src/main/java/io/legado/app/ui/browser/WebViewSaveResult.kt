/*
 * Stores a page's result under the route's source key, then closes the web view on the main
 * thread.
 */
package io.legado.app.ui.browser

import io.legado.app.help.source.SourceVerificationHelpShared
import io.legado.app.ui.root.AppRoute

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveVerificationResult(
    spec: AppRoute.WebView,
    result: String?,
    onClose: () -> Unit,
) {
    // A null result is stored as an empty string.
    SourceVerificationHelpShared.setResult(spec.sourceKey, result.orEmpty())
    // Switches to Main so the close callback runs on the UI thread, whatever dispatcher the caller
    // used.
    withContext(Dispatchers.Main) { onClose() }
}
