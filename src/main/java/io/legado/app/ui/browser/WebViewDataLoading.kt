/*
 * Turns a web view route into its load state by delegating to prepareWebViewData.
 */
package io.legado.app.ui.browser

import io.legado.app.ui.root.AppRoute

internal suspend fun loadWebViewState(spec: AppRoute.WebView): WebViewLoadState {
    return prepareWebViewData(spec)
}
