/*
 * Adds one SearchBookItem row per search result to a lazy list, flags the row that matches the
 * current book, and binds every row callback to its own result.
 */
package io.legado.app.ui.book.changesource

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import io.legado.app.data.entities.SearchBook

// One SearchBookItem row per search result in the change-source list
internal fun LazyListScope.changeSourceItems(
    items: List<SearchBook>,
    state: ChangeChapterSourceUiState,
    itemActions: ChangeChapterSourceItemActions,
    actions: ChangeChapterSourceUiActions,
) {
    // A row counts as the current source only when its bookUrl equals curBookUrl and, if a current
    // book exists, its origin matches too; with no book, the URL alone decides.
    items(items, key = { "${it.origin}|${it.bookUrl}" }) { book ->
        val isCurrentSource = (state.book == null || book.origin == state.book?.origin)
            && book.bookUrl == state.curBookUrl
        val loadWordCount = state.loadWordCount
        // Each callback is remembered by its action holder and book, so recompositions reuse the
        // same lambda until either key changes.
        SearchBookItem(
            book,
            isCurrentSource,
            loadWordCount,
            remember(itemActions, book) { GetScoreAction(itemActions, book) },
            remember(itemActions, book) { SetScoreAction(itemActions, book) },
            remember(actions, book) { { actions.onItemClick(book) } },
            remember(itemActions, book) { OnTopAction(itemActions, book) },
            remember(itemActions, book) { OnBottomAction(itemActions, book) },
            remember(itemActions, book) { OnEditAction(itemActions, book) },
            remember(itemActions, book) { OnDisableAction(itemActions, book) },
            remember(itemActions, book) { OnDeleteAction(itemActions, book) }
        )
    }
}
