/*
 * Shares a link as plain text: the current article's URL when one exists, otherwise the book's
 * table-of-contents URL.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.State
import io.legado.app.data.entities.Book
import io.legado.app.ui.book.rss.ReadRssUiState
import io.legado.app.ui.root.PlatformCapabilityProviders

internal suspend fun shareArticle(
    book: Book,
    rssState: State<ReadRssUiState>,
) = run {
    val state = rssState.value
    val content = state.currArticle?.url ?: book.tocUrl
    PlatformCapabilityProviders.get().shareText(content)
}
