/*
 * Locates a chapter search hit within laid-out pages, and fetches a book's chapter list from a
 * source. The position search finds the hit's offset in the chapter text. It then walks page
 * lengths and line lengths, counting one extra character per paragraph end, to turn that offset
 * into page, line and character indices.
 */
package io.legado.app.ui.book.read

import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.BookSource
import io.legado.app.help.book.BookChapterLoader
import io.legado.app.ui.book.read.page.entities.TextPage
import io.legado.app.ui.book.searchContent.SearchResult

import java.util.concurrent.CancellationException

/** Maps a search hit to its page, line and character position. */
fun searchResultPositions(
    pages: List<TextPage>,
    content: String,
    query: String,
    searchResult: SearchResult,
): SearchPosition {
    val queryLength = query.length
    var index = content.indexOf(query, startIndex = 0)
    // Skips resultCountWithinChapter earlier matches; e.g. query "ab" in "ab ab" with count 1
    // moves the index from 0 to 3.
    for (i in 0 until searchResult.resultCountWithinChapter) {
        index = content.indexOf(query, index + queryLength)
    }
    val contentPosition = index
    var pageIndex = 0
    var length = pages[pageIndex].text.length
    while (length < contentPosition && pageIndex + 1 < pages.size) {
        pageIndex++
        length += pages[pageIndex].text.length
    }
    val currentPage = pages[pageIndex]
    val curTextLines = currentPage.lines
    var lineIndex = 0
    var curLine = curTextLines[lineIndex]
    // length now counts up to the end of the first line of the current page
    length = length - currentPage.text.length + curLine.text.length
    // A paragraph-ending line counts one extra character for its paragraph break.
    if (curLine.isParagraphEnd) length += 1
    while (length <= contentPosition && lineIndex + 1 < curTextLines.size) {
        lineIndex++
        curLine = curTextLines[lineIndex]
        length += curLine.text.length
        if (curLine.isParagraphEnd) length += 1
    }
    val lineLength = currentPage.lines[lineIndex].let {
        (if (it.isParagraphEnd) 1 else 0) + it.text.length
    }
    val lineStart = length - lineLength
    val charIndex = contentPosition - lineStart
    var addLine = 0
    var charIndex2 = 0
    // When the match runs past the line end, it continues on the next line, and charIndex2 marks
    // where it ends there.
    if (charIndex + queryLength > lineLength) {
        addLine = 1
        charIndex2 = charIndex + queryLength - lineLength - 1
    }
    // If that next line would fall outside this page, addLine becomes -1.
    if (lineIndex + addLine + 1 > currentPage.lines.size) {
        addLine = -1
        charIndex2 = charIndex + queryLength - lineLength - 1
    }
    return SearchPosition(
        pageIndex = pageIndex,
        lineIndex = lineIndex,
        charIndex = charIndex,
        addLine = addLine,
        charIndex2 = charIndex2,
    )
}

/** Fetches the chapter list from [source]; returns an empty list on failure. */
suspend fun fetchChapterListFromSource(book: Book, source: BookSource?, runPerJs: Boolean = true): List<BookChapter> {
    return try {
        BookChapterLoader.fetchFromSource(book, source, runPerJs)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        emptyList()
    }
}
