/*
 * Fetches the chapter list from the current source and applies it only if the same book, matched
 * by bookUrl, is still open.
 */
package io.legado.app.ui.book.read

import io.legado.app.data.entities.Book

/**
 * 从当前书源拉取目录，书籍未切换时更新章节列表。
 */
internal suspend fun ReadBookViewModelShared.newJobListLoad(book: Book) {
    val currentSource = readBook.bookSource.value
    val list = fetchChapterListFromSource(book, currentSource)
    if (readBook.book.value?.bookUrl == book.bookUrl) {
        readBook.updateChapterList(list)
    }
}
