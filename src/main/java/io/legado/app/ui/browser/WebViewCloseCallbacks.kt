/*
 * Suspend wrappers that call the close and closed callbacks directly, in the caller's context.
 */
package io.legado.app.ui.browser

private suspend fun closeWebView(onClose: () -> Unit) {
    onClose()
}

private suspend fun notifyWebViewClosed(onClosed: () -> Unit) {
    onClosed()
}
