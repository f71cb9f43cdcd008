/*
 * Takes the audio player's current book off the shelf, clears the shared shelf flag and pops the
 * screen.
 */
package io.legado.app.ui.route

import io.legado.app.data.AppDbProviders
import io.legado.app.help.book.BookType
import io.legado.app.help.book.addType
import io.legado.app.model.AudioPlayShared
import io.legado.app.ui.root.AppNavigator

class BackToShelfTask(
    private val navigator: AppNavigator,
) {
    suspend fun run() {
        val book = AudioPlayShared.book
        // With no shared book there is nothing to delete, but the flag is still cleared and the
        // screen popped.
        if (book == null) {
            AudioPlayShared.inBookshelf = false
            navigator.pop()
            return
        }
        AppDbProviders.get().bookDao.delete(book)
        book.addType(BookType.notShelf)
        AudioPlayShared.inBookshelf = false
        navigator.pop()
    }
}
