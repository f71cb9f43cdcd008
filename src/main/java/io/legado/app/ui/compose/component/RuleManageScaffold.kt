/*
 * A rule-management list: header, a drag-reorderable list (or the empty text) and a footer.
 * Rows get a RuleItemScope for their drag handle; onMove reports index moves during a drag.
 */
package io.legado.app.ui.compose.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.legado.app.ui.compose.reorderable.RuleItemScope
import io.legado.app.ui.compose.reorderable.RuleReorderableItem
import io.legado.app.ui.compose.reorderable.rememberReorderableListState
import io.legado.app.ui.compose.theme.AppTheme

/**
 * Several parameters are alternative names with chained defaults. data falls back to items. getKey
 * falls back to keyOf, then key, then the item's hashCode. header falls back to title, then
 * topBar. footer falls back to selectionRow, then bottomBar. A caller may set either name; the
 * later name wins when both are given. Keys must be unique within data, so equal items that rely
 * on the hashCode default cannot appear twice.
 */
@Composable
fun <T> RuleManageScaffold(
    items: List<T> = emptyList(),
    key: ((T) -> Any)? = null,
    onMove: (from: Int, to: Int) -> Unit,
    modifier: Modifier = Modifier,
    listModifier: Modifier = Modifier,
    listState: LazyListState = rememberLazyListState(),
    topBar: @Composable () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    emptyText: String? = null,
    safeBottomPadding: PaddingValues = PaddingValues(),
    data: List<T> = items,
    keyOf: ((T) -> Any)? = key,
    getKey: (T) -> Any = keyOf ?: { it.hashCode() },
    title: @Composable () -> Unit = topBar,
    header: @Composable () -> Unit = title,
    selectionRow: @Composable () -> Unit = bottomBar,
    footer: @Composable () -> Unit = selectionRow,
    rowContent: @Composable RuleItemScope.(T) -> Unit,
) {
    // Built on the same listState as the LazyColumn below, with onMove handed in for the reorder
    // state to call while a row is dragged.
    val reorderState = rememberReorderableListState(listState, true, onMove)
    Column(modifier) {
        header()
        // weight(1f) gives the list all the height left between header and footer.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The empty text appears only when data is empty and emptyText is non-null. The
            // LazyColumn is still composed on top of it, with no rows.
            if (data.isEmpty() && emptyText != null) {
                Text(
                    emptyText,
                    Modifier.align(Alignment.Center).padding(AppTheme.DesignTokens.spacingXl),
                    color = AppTheme.colors.secondaryText,
                )
            }
            // safeBottomPadding is applied as content padding. It adds scrollable space after the
            // last row instead of shrinking the list's viewport.
            LazyColumn(listModifier.fillMaxSize(), listState, safeBottomPadding) {
                // Each row is keyed by getKey, and the same key is given to RuleReorderableItem.
                // This lets a dragged row keep its identity while its index changes.
                items(data, key = getKey) { item ->
                    RuleReorderableItem(reorderState, getKey(item)) { rowContent(item) }
                }
            }
        }
        footer()
    }
}
