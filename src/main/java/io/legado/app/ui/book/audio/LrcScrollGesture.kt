/*
 * Scrolls the lyrics from mouse wheel events for as long as the pointer input coroutine runs; the
 * loop never returns on its own.
 */
package io.legado.app.ui.book.audio

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

internal suspend fun AwaitPointerEventScope.lrcScrollGesture(
    lrc: LrcRuntime,
    lineMarginPx: Float,
) {
    while (true) {
        val event = awaitPointerEvent()
        if (event.type != PointerEventType.Scroll) continue
        val change = event.changes.firstOrNull() ?: continue
        val scrollY = change.scrollDelta.y
        // Zero deltas and empty lyrics are skipped without starting a manual scroll.
        if (scrollY == 0f || lrc.lines.isEmpty()) continue
        lrc.beginManualScroll()
        // Mouse wheel: each notch scrolls three line margins
        lrc.scrollBy(scrollY * lineMarginPx * 3)
        change.consume()
    }
}
