/*
 * Resolved URL, headers and optional inline HTML for a web view to load.
 */
package io.legado.app.ui.browser

internal data class WebViewLoadState(
    val url: String,
    val headerMap: Map<String, String>,
    val html: String?,
)
