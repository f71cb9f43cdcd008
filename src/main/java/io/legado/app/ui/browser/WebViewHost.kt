/*
 * Contract for a web view holder; url, reload and exitFullScreen default to null or doing nothing.
 */
package io.legado.app.ui.browser

interface WebViewHost {
    val url: String?
        get() = null

    fun evaluateJavascript(script: String, onResult: (String) -> Unit)
    fun canGoBack(): Boolean
    fun goBack()
    fun reload() {}
    fun exitFullScreen() {}
}
