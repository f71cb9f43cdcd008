/*
 * Connects the shared reorderable-list API to the sh.calvin.reorderable library. The state builder
 * turns the library's item-info move callback into a plain index callback. The item wrapper gives
 * its content a RuleItemScopeBridge, so callers only work with RuleItemScope.
 */
package io.legado.app.ui.compose.reorderable

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.ReorderableLazyListState
import sh.calvin.reorderable.rememberReorderableLazyListState

/**
 * 在非 ohos 平台委托到 sh.calvin.reorderable 提供的实现
 */
@Composable
fun rememberReorderableListState(
    listState: LazyListState,
    vertical: Boolean,
    onMove: (from: Int, to: Int) -> Unit,
): ReorderableLazyListState {
    // Keyed on onMove, so the adapted lambda is rebuilt only when the caller passes a new
    // callback. For example, dragging item 2 onto item 5 reports onMove(2, 5).
    val onMoveLambda = remember(onMove) {
        val move: suspend CoroutineScope.(LazyListItemInfo, LazyListItemInfo) -> Unit =
            { from, to -> onMove(from.index, to.index) }
        move
    }
    return rememberReorderableLazyListState(
        lazyListState = listState,
        onMove = onMoveLambda,
    )
}

@Composable
fun LazyItemScope.RuleReorderableItem(
    state: ReorderableLazyListState,
    key: Any,
    content: @Composable RuleItemScope.() -> Unit,
) {
    ReorderableItem(
        state = state,
        key = key,
    ) {
        // The library's item scope is wrapped, so content reaches the drag handle only through
        // RuleItemScope.
        content(RuleItemScopeBridge(this))
    }
}
