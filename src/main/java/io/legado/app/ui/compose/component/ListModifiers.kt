/*
 * List helpers: drag across rows to (de)select them all, a highlight for the row that holds
 * keyboard focus, and the mouse wheel for horizontal rows.
 */
package io.legado.app.ui.compose.component

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import io.legado.app.ui.compose.theme.AppTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A drag that starts on a row sets every row it passes over to the opposite of the first row's
 * state; near the list's edges the list scrolls along.
 */
fun Modifier.dragSelectable(
    listState: LazyListState,
    coroutineScope: CoroutineScope,
    getIsSelected: (Int) -> Boolean,
    onUpdateSelecting: (Int, Boolean) -> Unit,
): Modifier = pointerInput(listState) {
    fun indexAt(y: Float): Int? {
        val info = listState.layoutInfo
        val pos = y.toInt() + info.viewportStartOffset
        return info.visibleItemsInfo.firstOrNull { pos >= it.offset && pos < it.offset + it.size }?.index
    }
    var start = -1
    var last = -1
    var select = true
    detectDragGestures(
        onDragStart = { offset ->
            start = indexAt(offset.y) ?: -1
            last = start
            if (start >= 0) {
                select = !getIsSelected(start)
                onUpdateSelecting(start, select)
            }
        },
        onDrag = { change, _ ->
            if (start < 0) return@detectDragGestures
            change.consume()
            val edge = 48f
            val y = change.position.y
            when {
                y < edge -> coroutineScope.launch { listState.scrollBy(-(edge - y)) }
                y > size.height - edge -> coroutineScope.launch { listState.scrollBy(y - size.height + edge) }
            }
            val index = indexAt(y) ?: return@detectDragGestures
            if (index != last) {
                last = index
                (minOf(start, index)..maxOf(start, index)).forEach { onUpdateSelecting(it, select) }
            }
        },
    )
}

fun Modifier.listItemFocus(): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    onFocusChanged { focused = it.hasFocus }
        .background(if (focused) AppTheme.colors.accent.copy(alpha = 0.12f) else Color.Transparent)
}

/** The vertical mouse wheel scrolls a horizontally scrolling row. */
fun Modifier.horizontalMouseWheel(state: ScrollState): Modifier = pointerInput(state) {
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()
            val delta = event.changes.firstOrNull()?.scrollDelta ?: continue
            if (event.type == PointerEventType.Scroll && delta.x == 0f && delta.y != 0f && state.maxValue > 0) {
                state.dispatchRawDelta(delta.y * 48f)
                event.changes.forEach { it.consume() }
            }
        }
    }
}
