/*
 * Maps a tap position on the panel to satState and valueState, then calls applyHsv with every
 * state.
 */
package io.legado.app.ui.compose.preference

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class SvPanelTapHandler(
    private val satState: MutableState<Float>,
    private val valueState: MutableState<Float>,
    private val hueState: MutableState<Float>,
    private val alphaState: MutableState<Float>,
    private val hexState: MutableState<String>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = detectTapGestures { pos ->
        satState.value = (pos.x / size.width).coerceIn(0f, 1f)
        // Y is inverted and clamped, so a tap at y = 25 on a 100 px panel gives 0.75, and taps
        // past an edge pin to 0 or 1.
        valueState.value = 1f - (pos.y / size.height).coerceIn(0f, 1f)
        // Runs only after both states are set, so applyHsv sees the new pair.
        applyHsv(hueState, satState, valueState, alphaState, hexState)
    }
}
