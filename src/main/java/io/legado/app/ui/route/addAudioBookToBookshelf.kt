/*
 * Saves the currently playing audio book and its chapters to the bookshelf, marks it as shelved,
 * then closes the route handing back the book added.
 */
package io.legado.app.ui.route

import io.legado.app.data.AppDbProviders
import io.legado.app.help.book.BookType
import io.legado.app.help.book.removeType
import io.legado.app.model.AudioPlayShared
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.RouteResultPayload

internal suspend fun addAudioBookToBookshelf(navigator: AppNavigator) {
    // With no current book, the route closes with Ok and nothing is written.
    val book = AudioPlayShared.book ?: run {
        navigator.pop(RouteResultPayload.Ok)
        return
    }
    book.removeType(BookType.notShelf)
    val dao = AppDbProviders.get().bookDao
    // A book already stored under its bookUrl is updated rather than inserted again.
    if (dao.has(book.bookUrl)) {
        dao.update(book)
    } else {
        dao.insert(book)
    }
    // Chapters are written only when a list is loaded; a null list skips this step.
    AudioPlayShared.chapterList?.let {
        AppDbProviders.get().bookChapterDao.insert(*it.toTypedArray())
    }
    AudioPlayShared.inBookshelf = true
    // The book added is handed back, since a change of source may have moved it to another bookUrl.
    navigator.pop(RouteResultPayload.BookEdited(book))
}
