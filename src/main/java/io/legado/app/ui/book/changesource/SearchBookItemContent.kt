/*
 * Renders one row of the change-source result list. The lazy list calls it with a row index, and
 * it reads that SearchBook and decides whether it is the current source. It then builds eight
 * callbacks and passes them all to SearchBookItem. The state and action holders are shared
 * by every row; only the index changes between calls.
 */
package io.legado.app.ui.book.changesource

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import io.legado.app.data.entities.SearchBook

// 换源书籍项内容
internal class SearchBookItemContent(
    private val items: List<SearchBook>,
    private val state: ChangeSourceUiState,
    private val itemActions: ChangeSourceItemActions,
    private val uiActions: ChangeSourceUiActions,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
            // The index must be below items.size, so the list's item count must come from this
            // same list.
            val searchBook = items[index]
            val curBook = state.book
            // With a book loaded, both origin and URL must match state.curBookUrl's book; with
            // state.book null, a matching bookUrl alone marks the row current.
            val isCurrent = (curBook == null || searchBook.origin == curBook.origin) &&
                searchBook.bookUrl == state.curBookUrl
            val loadWordCount = state.loadWordCount
            // Each callback is remembered under its action holder and this searchBook. It is
            // rebuilt only when one of them changes, so SearchBookItem keeps getting the same
            // lambda across recompositions.
            val getScore = remember(itemActions, searchBook) {
                ScoreGetter(itemActions, searchBook)
            }
            val setScore = remember(itemActions, searchBook) {
                ScoreSetter(itemActions, searchBook)
            }
            // This one is keyed on uiActions rather than itemActions, because it is built from the
            // UI action holder.
            val onClick = remember(uiActions, searchBook) {
                ItemClickAction(uiActions, searchBook)
            }
            val onTop = remember(itemActions, searchBook) {
                TopAction(itemActions, searchBook)
            }
            val onBottom = remember(itemActions, searchBook) {
                BottomAction(itemActions, searchBook)
            }
            val onEdit = remember(itemActions, searchBook) {
                EditAction(itemActions, searchBook)
            }
            val onDisable = remember(itemActions, searchBook) {
                DisableAction(itemActions, searchBook)
            }
            val onDelete = remember(itemActions, searchBook) {
                DeleteAction(itemActions, searchBook)
            }
            SearchBookItem(
                item = searchBook,
                isCurrentSource = isCurrent,
                loadWordCount = loadWordCount,
                getScore = getScore,
                setScore = setScore,
                onClick = onClick,
                onTop = onTop,
                onBottom = onBottom,
                onEdit = onEdit,
                onDisable = onDisable,
                onDelete = onDelete,
            )
    }
}
