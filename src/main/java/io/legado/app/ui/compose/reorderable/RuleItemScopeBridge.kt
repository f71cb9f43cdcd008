/*
 * Implements RuleItemScope by forwarding the long-press drag handle to the wrapped library item
 * scope.
 */
package io.legado.app.ui.compose.reorderable

import androidx.compose.ui.Modifier
import sh.calvin.reorderable.ReorderableCollectionItemScope

internal class RuleItemScopeBridge(
    private val delegate: ReorderableCollectionItemScope,
) : RuleItemScope {
    override fun Modifier.longPressDraggableHandle(
        enabled: Boolean,
        onDragStopped: () -> Unit,
    ): Modifier = with(delegate) {
        // with(delegate) is needed because the library's modifier is an extension that only exists
        // inside its scope.
        longPressDraggableHandle(enabled = enabled, onDragStopped = onDragStopped)
    }
}
