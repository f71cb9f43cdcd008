/*
 * Renders one row of the change-source result list. The lazy list calls it with a row index, and
 * it reads that SearchBook and decides whether it is the current source. It then builds eight
 * click callbacks and passes them all to SearchBookItem. The state and action holders are shared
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
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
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
            val onClickUse = remember(itemActions, searchBook) {
                changeSourceAction1(itemActions, searchBook)
            }
            val onClickSearch = remember(itemActions, searchBook) {
                changeSourceAction2(itemActions, searchBook)
            }
            // This one is keyed on uiActions rather than itemActions, because it is built from the
            // UI action holder.
            val onClickToc = remember(uiActions, searchBook) {
                changeSourceAction3(uiActions, searchBook)
            }
            val onClickTop = remember(itemActions, searchBook) {
                changeSourceAction4(itemActions, searchBook)
            }
            val onClickBottom = remember(itemActions, searchBook) {
                changeSourceAction5(itemActions, searchBook)
            }
            val onClickEdit = remember(itemActions, searchBook) {
                changeSourceAction6(itemActions, searchBook)
            }
            val onClickDel = remember(itemActions, searchBook) {
                changeSourceAction7(itemActions, searchBook)
            }
            val onClickBookmark = remember(itemActions, searchBook) {
                changeSourceAction8(itemActions, searchBook)
            }
            SearchBookItem(
                item = searchBook,
                isCurrentSource = isCurrent,
                loadWordCount = loadWordCount,
                onClickUse = onClickUse,
                onClickSearch = onClickSearch,
                onClickToc = onClickToc,
                onClickTop = onClickTop,
                onClickBottom = onClickBottom,
                onClickEdit = onClickEdit,
                onClickDel = onClickDel,
                onClickBookmark = onClickBookmark,
            )
    }
}
