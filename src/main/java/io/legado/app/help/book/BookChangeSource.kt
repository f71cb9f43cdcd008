package io.legado.app.help.book

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter

/**
 * Hands this book's reading state, group and custom cover and intro to [newBook], the same book from
 * another source with its [toc]; on the shelf the stored book and chapters are replaced by the new ones,
 * and off it the new book is marked as not on the shelf.
 */
suspend fun Book.changeSourceTo(newBook: Book, toc: List<BookChapter>, inBookshelf: Boolean): Book {
    newBook.group = group
    newBook.order = order
    newBook.customCoverUrl = customCoverUrl
    newBook.customIntro = customIntro
    newBook.canUpdate = canUpdate
    newBook.config = config
    newBook.durChapterIndex = toc.indexOfFirst { it.title == durChapterTitle }.takeIf { it >= 0 }
        ?: durChapterIndex.coerceIn(0, (toc.size - 1).coerceAtLeast(0))
    newBook.durChapterTitle = toc.getOrNull(newBook.durChapterIndex)?.title ?: durChapterTitle
    newBook.durChapterPos = durChapterPos
    newBook.durChapterTime = durChapterTime
    newBook.totalChapterNum = toc.size
    if (inBookshelf) {
        newBook.removeType(BookType.notShelf)
        val db = AppDbProviders.get()
        db.runInTransactionSuspending {
            db.bookChapterDao.delByBook(bookUrl)
            db.bookDao.delete(this)
            db.bookDao.insert(newBook)
            db.bookChapterDao.insert(*toc.onEach { it.bookUrl = newBook.bookUrl }.toTypedArray())
        }
    } else newBook.addType(BookType.notShelf)
    return newBook
}
