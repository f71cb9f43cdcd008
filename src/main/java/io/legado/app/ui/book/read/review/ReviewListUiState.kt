/*
 * Immutable snapshot of a review list: the loaded reviews, footer loading and has-more flags (both
 * true by default), a sort code, and string sets of expanded and voted entries.
 */
package io.legado.app.ui.book.read.review

import io.legado.app.data.entities.Review

data class ReviewListUiState(
    val reviews: List<Review> = emptyList(),
    val footerLoading: Boolean = true,
    val footerHasMore: Boolean = true,
    val sortState: Int = 0,
    val expandedKeys: Set<String> = emptySet(),
    val votedIds: Set<String> = emptySet(),
    val votedDownIds: Set<String> = emptySet(),
    val listTitleText: String = "",
    val inputHint: String = "",
)
