/*
 * Deletes the current audio book from the bookshelf, flags it as off-shelf and closes the route
 * without a result.
 */
package io.legado.app.ui.route

import io.legado.app.data.AppDbProviders
import io.legado.app.help.book.BookType
import io.legado.app.help.book.addType
import io.legado.app.model.AudioPlayShared
import io.legado.app.ui.root.AppNavigator

internal suspend fun removeAudioBookFromBookshelf(navigator: AppNavigator) {
    // Even with no current book, the shared flag is cleared before closing.
    val book = AudioPlayShared.book ?: run {
        AudioPlayShared.inBookshelf = false
        navigator.pop()
        return
    }
    AppDbProviders.get().bookDao.delete(book)
    book.addType(BookType.notShelf)
    AudioPlayShared.inBookshelf = false
    navigator.pop()
}
