/*
 * Immutable settings for opening a web view: URL, request headers, optional inline HTML, and
 * per-source flags.
 */
package io.legado.app.ui.browser

data class WebViewConfig(
    val url: String,
    val headerMap: Map<String, String> = emptyMap(),
    val html: String? = null,
    val isLogin: Boolean = false,
    val saveResult: Boolean = false,
    val sourceKey: String = "",
    private val wideViewPort: Boolean = false,
)
