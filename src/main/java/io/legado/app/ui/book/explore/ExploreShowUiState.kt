/*
 * Holds, as one immutable value, what an explore list screen shows: title, books, style, flags,
 * integer markers and footer status.
 */
package io.legado.app.ui.book.explore

import io.legado.app.data.entities.SearchBook

data class ExploreShowUiState(
    val title: String,
    val books: List<SearchBook>,
    val exploreStyle: Int,
    val isFavorite: Boolean,
    val canLogin: Boolean,
    val bookshelfVersion: Int,
    val optionsVersion: Int,
    val scrollTopEpoch: Int,
    val footerLoading: Boolean,
    val footerText: String?
)
