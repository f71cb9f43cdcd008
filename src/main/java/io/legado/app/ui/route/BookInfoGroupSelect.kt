/*
 * Listens for results from the group-selection overlay and applies the chosen group id to the book
 * shown on the info screen. Each matching result sets the group on the book and saves it on the IO
 * dispatcher, then looks up the group names and sends an UpdateGroup event with the label. Results
 * whose payload is not a GroupSelect are skipped.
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

internal suspend fun observeGroupSelection(
    navigator: AppNavigator,
    screenModel: BookInfoScreenModel,
    book: Book,
    noGroupLabel: String,
) {
    navigator.overlayResults
        .filter { it.key == "group_select" }
        .collect { result ->
            val groupId = (result.payload as? RouteResultPayload.GroupSelect)?.groupId?.also { value ->
                (screenModel.state.value.book ?: book).let {
                    it.group = value
                    // A book on the shelf gets a full update. A book off the shelf is saved and
                    // marked as shelved only when the id is above zero. Otherwise only the
                    // in-memory group changes.
                    if (screenModel.state.value.inBookshelf) {
                        withContext(ioDispatcher) {
                            it.updateBookInBookshelf()
                        }
                    } else if (value > 0) {
                        withContext(ioDispatcher) {
                            it.updateGroupOfBook()
                        }
                        screenModel.dispatch(BookInfoUiEvent.UpdateBookshelf(true))
                    }
                }
            } ?: return@collect

            // Any failure in the lookup gives an empty string, which falls back to noGroupLabel.
            // Several names are joined with commas.
            val groupName = runCatching {
                AppDbProviders.get().bookGroupDao.getGroupNames(groupId).joinToString(",")
            }.getOrDefault("")
            screenModel.dispatch(
                BookInfoUiEvent.UpdateGroup(
                    if (groupName.isNotEmpty()) {
                        groupName
                    } else {
                        noGroupLabel
                    }
                )
            )
        }
}
