/*
 * Snaps a horizontally scrolled row to a column boundary whenever the flow reports that scrolling
 * has stopped. It finds a target offset that is a whole multiple of itemWidthPx. It then eases
 * there frame by frame with STICKY_DECELERATE, sizing the duration from the distance.
 */
package io.legado.app.ui.route

import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.abs
import kotlin.math.roundToInt

internal class ColumnSnapCollector(
    private val maxCol: Int,
    private val itemWidthPx: Float,
    private val scrollState: ScrollState,
    private val density: Density,
) : FlowCollector<Boolean> {
    override suspend fun emit(isScrolling: Boolean) {
        // The guard also keeps the division below from ever using a zero or negative width.
        if (isScrolling || maxCol <= 0 || itemWidthPx <= 0f) return
        val current = scrollState.value
        // At the end of the range the target is the last column; otherwise it rounds to the
        // nearest one. For example, offset 250 with width 100 gives column 3, so 300, capped at
        // maxValue.
        val target = (if (current >= scrollState.maxValue) {
            maxCol
        } else {
            (current / itemWidthPx).roundToInt().coerceIn(0, maxCol)
        } * itemWidthPx).coerceAtMost(scrollState.maxValue.toFloat())
        // Half a pixel or less counts as already aligned.
        if (abs(current - target) <= 0.5f) return
        val delta = target - current
        // 90 ms of animation per 160 dp of distance, at least 1 ms
        val rawDurationMs = (abs(delta) / (160f * density.density)) * 90f
        // Example: a delta of 320 px at density 2 is 160 dp, giving 90 ms.
        val durationMs = rawDurationMs.toInt().coerceAtLeast(1)
        val startNanos = withFrameNanos { it }
        var previous = current.toFloat()
        while (true) {
            val now = withFrameNanos { it }
            val elapsed = now.minus(startNanos) / 1_000_000f
            val progress = (elapsed / durationMs).coerceIn(0f, 1f)
            val next = current + delta * STICKY_DECELERATE.transform(progress)
            // Scrolling only the step since the last frame makes the steps add up to delta.
            val moved = next - previous
            if (moved != 0f) {
                previous = next
                scrollState.scroll(MutatePriority.Default) { scrollBy(moved) }
            }
            // The final frame applies progress 1 before the loop ends.
            if (progress >= 1f) break
        }
    }
}
