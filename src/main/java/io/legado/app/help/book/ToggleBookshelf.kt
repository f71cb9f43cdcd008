package io.legado.app.help.book

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter

/** Takes the book off the shelf when [inBookshelf], else puts it on the shelf with its [chapters]. */
suspend fun Book.toggleBookshelfCore(inBookshelf: Boolean, chapters: List<BookChapter>) {
    val db = AppDbProviders.get()
    if (inBookshelf) {
        db.bookDao.delete(this)
        addType(BookType.notShelf)
    } else {
        removeType(BookType.notShelf)
        db.bookDao.insert(this)
        db.bookChapterDao.insert(*chapters.toTypedArray())
    }
}
