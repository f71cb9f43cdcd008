/*
 * Updates satState and valueState continuously while the pointer drags across the panel, then
 * calls applyHsv each time.
 */
package io.legado.app.ui.compose.preference

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class SvPanelDragHandler(
    private val satState: MutableState<Float>,
    private val valueState: MutableState<Float>,
    private val hueState: MutableState<Float>,
    private val alphaState: MutableState<Float>,
    private val hexState: MutableState<String>,
) : PointerInputEventHandler {
    /**
     * Uses the absolute pointer position and ignores the drag delta, so each move sets the values
     * directly.
     */
    override suspend fun PointerInputScope.invoke() = detectDragGestures { change, _ ->
        satState.value = (change.position.x / size.width).coerceIn(0f, 1f)
        // Clamping pins dragging past an edge at 0 or 1. With y inverted, y = 0 gives valueState
        // 1.
        valueState.value = 1f - (change.position.y / size.height).coerceIn(0f, 1f)
        // Runs on every drag move, after both states are updated.
        applyHsv(hueState, satState, valueState, alphaState, hexState)
    }
}
