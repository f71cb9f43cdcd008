/*
 * These are the screen states for reading an RSS chapter: loading, inline HTML content, a URL to
 * open, or an error.
 */
package io.legado.app.ui.rss

import io.legado.app.data.entities.BookChapter

/**
 * Compose 页面状态。
 */
sealed class ReadRssUiState {
    data object Loading : ReadRssUiState()
    data class Content(
        val html: String,
        val baseUrl: String,
        val userAgent: String?,
        val chapter: BookChapter?,
    ) : ReadRssUiState()

    /**
     * userAgent is private here, so it is not readable from outside.
     */
    data class Url(
        val url: String,
        val headerMap: Map<String, String>,
        private val userAgent: String?,
        val chapter: BookChapter,
    ) : ReadRssUiState()

    data class Error(val message: String, val chapter: BookChapter?) : ReadRssUiState()
}
