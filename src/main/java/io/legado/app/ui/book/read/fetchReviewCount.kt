/*
 * Turns a failed WebBook review-count lookup into null with getOrNull, so callers just stop.
 */
package io.legado.app.ui.book.read

import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.BookSource
import io.legado.app.model.webBook.WebBook

/**
 * 获取章节段评条数，失败时返回 null。
 */
internal suspend fun fetchReviewCount(source: BookSource, book: Book, chapter: BookChapter): Map<Int, Int>? {
    return WebBook.getReviewCountAwait(source, book, chapter).getOrNull()
}
