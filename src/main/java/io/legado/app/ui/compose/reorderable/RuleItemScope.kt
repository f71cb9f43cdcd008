/*
 * What a row of a reorderable rule list may use: the long-press drag handle.
 */
package io.legado.app.ui.compose.reorderable

import androidx.compose.ui.Modifier

interface RuleItemScope {
    fun Modifier.longPressDraggableHandle(enabled: Boolean = true, onDragStopped: () -> Unit = {}): Modifier

    fun Modifier.longPressDraggableHandle(onDragStop: () -> Unit): Modifier =
        longPressDraggableHandle(enabled = true, onDragStopped = onDragStop)
}
