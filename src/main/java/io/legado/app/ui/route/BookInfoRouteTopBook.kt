/*
 * Puts a book first in sort order and refreshes its chapter time before saving.
 */
package io.legado.app.ui.route

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.utils.systemCurrentTimeMillis

/** 置顶：排序设为当前最小值减一。 */
internal suspend fun BookInfoRouteTopBook(book: Book) {
    val dao = AppDbProviders.get().bookDao
    // For example, a smallest stored order of 0 gives -1, which sorts this book ahead of every
    // other.
    book.order = dao.minOrder() - 1
    book.durChapterTime = systemCurrentTimeMillis()
    dao.update(book)
}
