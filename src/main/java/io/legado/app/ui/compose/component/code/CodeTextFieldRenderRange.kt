/*
 * Triggers a render range update when the visible top, visible height, scroll offset or text
 * layout changes, by watching all four values in one snapshot flow.
 */
package io.legado.app.ui.compose.component.code

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.text.TextLayoutResult

// Re-runs the render range update whenever the visible area, scroll position or text layout changes.
internal suspend fun collectRenderRange(
    internalScroll: ScrollState,
    externalVisibleTopPx: MutableFloatState,
    externalVisibleHeightPx: MutableFloatState,
    textLayout: MutableState<TextLayoutResult?>,
    latestUpdateRenderRange: State<() -> Unit>
) {
    snapshotFlow {
        // snapshotFlow emits only when the list differs by equals, so any single change fires
        // once.
        listOf(
            externalVisibleTopPx.floatValue,
            externalVisibleHeightPx.floatValue,
            internalScroll.value,
            textLayout.value
        )
    }
        .collect {
            // Reading .value here runs the newest callback without restarting collection.
            latestUpdateRenderRange.value.invoke()
        }
}
