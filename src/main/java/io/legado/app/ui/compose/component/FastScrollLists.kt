/*
 * Lazy list and grid with a draggable scrollbar at the end edge, sized by fastScrollPlatform.
 */
package io.legado.app.ui.compose.component

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.defaultScrollbarStyle
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.legado.app.ui.compose.theme.AppTheme

/**
 * Content is composed first, so the scrollbar is drawn on top of it, at the end edge and across
 * the full height of the Box. The adapter links the bar to the list state in both directions:
 * dragging the thumb scrolls the list, and scrolling the list moves the thumb.
 */
@Composable
private fun ScrollbarBox(modifier: Modifier, adapter: ScrollbarAdapter, content: @Composable () -> Unit) {
    Box(modifier) {
        content()
        val c = AppTheme.colors
        // Thickness comes from fastScrollPlatform. The hover colour becomes the accent only when
        // fastScrollPlatform.hoverHighlight is set. Otherwise it is the same 30% secondary text
        // colour as the unhovered thumb, so hovering changes nothing visible.
        VerticalScrollbar(
            adapter,
            Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
            style = defaultScrollbarStyle().copy(
                thickness = fastScrollPlatform.thumbWidth,
                unhoverColor = c.secondaryText.copy(alpha = 0.3f),
                hoverColor = if (fastScrollPlatform.hoverHighlight) c.accent else c.secondaryText.copy(alpha = 0.3f),
            ),
        )
    }
}

/**
 * The same state object feeds both the LazyColumn and the scrollbar adapter, which keeps thumb and
 * list in step. A caller that passes its own state can also scroll the list from outside. The
 * column fills the Box, so the modifier sizes the whole list-and-bar unit.
 */
@Composable
fun FastScrollLazyColumn(
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    content: LazyListScope.() -> Unit,
) = ScrollbarBox(modifier, rememberScrollbarAdapter(state)) { LazyColumn(Modifier.fillMaxSize(), state, content = content) }

/**
 * Grid counterpart of FastScrollLazyColumn: the adapter is built from the LazyGridState, so the
 * thumb follows the grid's scroll position.
 */
@Composable
fun FastScrollLazyVerticalGrid(
    columns: GridCells,
    modifier: Modifier = Modifier,
    state: LazyGridState = rememberLazyGridState(),
    content: LazyGridScope.() -> Unit,
) = ScrollbarBox(modifier, rememberScrollbarAdapter(state)) { LazyVerticalGrid(columns, Modifier.fillMaxSize(), state, content = content) }
