/*
 * Suspend wrappers that call the close and closed callbacks directly, in the caller's context.
 */
package io.legado.app.ui.browser

internal suspend fun closeWebView(onClose: () -> Unit) {
    onClose()
}

internal suspend fun notifyWebViewClosed(onClosed: () -> Unit) {
    onClosed()
}
