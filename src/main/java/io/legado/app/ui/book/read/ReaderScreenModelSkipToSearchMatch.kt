/*
 * Tells whether a laid-out chapter holds a search result: a null chapter never matches, otherwise
 * only chapter indexes are compared.
 */
package io.legado.app.ui.book.read

import io.legado.app.ui.book.read.page.entities.TextChapterShared
import io.legado.app.ui.book.searchContent.SearchResult

internal fun isSearchChapter(
    chapter: TextChapterShared?, searchResult: SearchResult
): Boolean =
    chapter != null && chapter.chapterIndex == searchResult.chapterIndex
