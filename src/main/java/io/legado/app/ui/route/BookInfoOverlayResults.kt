/*
 * Applies cover URLs returned by the change-cover overlay to the displayed book, writes the change
 * to the database only for books on the shelf, then dispatches a cover-tick bump to the screen
 * model.
 */
package io.legado.app.ui.route

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.ui.book.info.BookInfoScreenModel
import io.legado.app.ui.book.info.BookInfoUiEvent
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.RouteResultPayload
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.filter

internal suspend fun collectOverlayResults(
    navigator: AppNavigator,
    screenModel: BookInfoScreenModel,
    book: Book,
) {
    navigator.overlayResults
        .filter { it.key == "change_cover" }
        .collect { result ->
            val payload = result.payload as? RouteResultPayload.ChangeCover ?: return@collect
            // A missing URL leaves the book and the database untouched.
            val coverUrl = payload.coverUrl ?: return@collect
            // Prefers the screen's current book and falls back to the passed-in one, so the edit
            // reaches the copy being shown.
            val b = screenModel.state.value.book ?: book
            b.customCoverUrl = coverUrl
            if (screenModel.state.value.inBookshelf) {
                withContext(ioDispatcher) { AppDbProviders.get().bookDao.update(b) }
            }
            screenModel.dispatch(BookInfoUiEvent.BumpCoverTick)
        }
}
