package io.legado.app.model.chapter

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter

/** Where the loading of a chapter's content stands. */
sealed interface ChapterLoadState {
    data object Idle : ChapterLoadState
    data object Loading : ChapterLoadState
    data class Error(val message: String) : ChapterLoadState
}

/** Chapter [index] of [book]: from the loaded [chapterList], else from the database. */
suspend fun resolveChapter(book: Book, index: Int, chapterList: List<BookChapter>?): BookChapter? =
    chapterList?.getOrNull(index) ?: AppDbProviders.get().bookChapterDao.getChapter(book.bookUrl, index)
