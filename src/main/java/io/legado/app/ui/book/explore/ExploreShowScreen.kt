/*
 * One explore list: title bar with pin and login, the source's option chips, and the books as a
 * list, a grid or video cells, loading the next page near the end.
 */
package io.legado.app.ui.book.explore

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Login
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.SearchBook
import io.legado.app.model.webBook.ExploreOption
import io.legado.app.ui.compose.component.AppTitleBar
import io.legado.app.ui.compose.component.ExploreOptionsRow
import io.legado.app.ui.compose.component.FastScrollLazyVerticalGrid
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.root.rememberSharedCoverSourceBinding
import kotlinx.coroutines.flow.map

/**
 * The parameters are the book, whether it is on the bookshelf, whether it is a video, and the
 * modifier for the cover.
 */
typealias ExploreCoverSlot = @Composable (SearchBook, Boolean, Boolean, Modifier) -> Unit

@Composable
fun ExploreShowScreen(
    state: ExploreShowUiState,
    options: List<ExploreOption>,
    gridState: LazyGridState,
    actions: ExploreShowUiActions,
    coverSlot: ExploreCoverSlot,
    onBack: () -> Unit,
    onToggleFavorite: () -> Unit,
    onLogin: () -> Unit,
    onOptionChanged: () -> Unit,
) {
    // `GridCells.Fixed` needs a positive count, so a style giving 0 columns still lays out one.
    val cols = BookSource.exploreStyleCols(state.exploreStyle)
    val isVideo = BookSource.exploreStyleIsVideo(state.exploreStyle)
    val spanCount = cols.coerceAtLeast(1)
    // Restarted with each list: one of the same size (another option's first page) would not change the pair.
    LaunchedEffect(gridState, actions, state.books) {
        // `snapshotFlow` emits only when the last visible index or the total count changes. Each
        // emission becomes a plain signal, and `ExplorePreloadCollector`, given the grid state and
        // actions, handles it.
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index to gridState.layoutInfo.totalItemsCount }
            .map { ExplorePreloadSignal }.collect(ExplorePreloadCollector(gridState, actions))
    }
    Column(Modifier.fillMaxSize()) {
        AppTitleBar(state.title, onBack) {
            // The login button appears only when the state allows login. The star shows whether
            // the list is pinned.
            if (state.canLogin) IconButton(onLogin) { Icon(Icons.Filled.Login, "login", tint = AppTheme.colors.primaryText) }
            IconButton(onToggleFavorite) {
                Icon(if (state.isFavorite) Icons.Filled.Star else Icons.Filled.StarBorder, "pin", tint = AppTheme.colors.primaryText)
            }
        }
        // The version is passed with the options so the chips row can follow option changes.
        ExploreOptionsRow(options, state.optionsVersion, onOptionChanged)
        state.bookshelfVersion
        FastScrollLazyVerticalGrid(GridCells.Fixed(spanCount), Modifier.weight(1f), gridState) {
            // Items are keyed by book URL. Lazy keys must be unique, so each URL may appear only
            // once in `state.books`.
            itemsIndexed(state.books, key = { _, b -> b.bookUrl }) { i, book ->
                val binding = rememberSharedCoverSourceBinding(book.bookUrl, "explore$i")
                // The grid-cell builder given to `ExploreResultItem` always calls
                // `ExploreGridItem` with `isVideo` set to true.
                ExploreResultItem(isVideo, cols, { b, inShelf, click, long ->
                    ExploreGridItem(b, inShelf, coverSlot, click, long, true)
                }, book, actions, binding, spanCount, coverSlot)()
            }
            // The footer spans the full row. It shows a spinner while loading, otherwise the
            // footer text, and nothing when that text is null.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Box(Modifier.fillMaxWidth().padding(16.dp), Alignment.Center) {
                    if (state.footerLoading) CircularProgressIndicator(color = AppTheme.colors.accent)
                    else state.footerText?.let { Text(it, color = AppTheme.colors.secondaryText, textAlign = TextAlign.Center) }
                }
            }
        }
    }
}

/**
 * Video covers are 112 dp wide and others 64 dp. Author, kind, latest chapter and intro follow,
 * trimmed, one line each, and blank ones are left out.
 */
@Composable
internal fun ExploreListItem(
    book: SearchBook,
    isVideo: Boolean,
    isInBookshelf: Boolean,
    coverSlot: ExploreCoverSlot,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val c = AppTheme.colors
    Row(Modifier.fillMaxWidth().combinedClickable(onLongClick = onLongClick, onClick = onClick).padding(8.dp)) {
        coverSlot(book, isInBookshelf, isVideo, Modifier.width(if (isVideo) 112.dp else 64.dp))
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(book.name, color = c.primaryText, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            listOfNotNull(book.author, book.kind, book.latestChapterTitle, book.intro).filter { it.isNotBlank() }.forEach {
                Text(it.trim(), color = c.secondaryText, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * The cover fills the cell width, and the name below it takes at most two lines.
 */
@Composable
internal fun ExploreGridItem(
    book: SearchBook,
    isInBookshelf: Boolean,
    coverSlot: ExploreCoverSlot,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    isVideo: Boolean = false,
) {
    Column(Modifier.combinedClickable(onLongClick = onLongClick, onClick = onClick).padding(6.dp)) {
        coverSlot(book, isInBookshelf, isVideo, Modifier.fillMaxWidth())
        Text(book.name, color = AppTheme.colors.primaryText, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}
