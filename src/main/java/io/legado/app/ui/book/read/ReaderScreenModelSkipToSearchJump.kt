/*
 * Moves the reader to a search result through jumpToPosition.
 */
package io.legado.app.ui.book.read

import io.legado.app.ui.book.searchContent.SearchResult

internal fun ReaderScreenModel.skipToSearchResult(
    searchResult: SearchResult
) {
    jumpToPosition(searchResult)
}
