/*
 * Snaps a scroll position to column starts when a fling ends. Any forward velocity advances one
 * column, backward velocity returns to the current column's start or the previous one, and zero
 * velocity does nothing. The move then plays frame by frame through scrollBy, and no leftover
 * velocity is reported.
 */
package io.legado.app.ui.route

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.unit.Density
import kotlin.math.abs

private class StartSnapFlingBehavior(
    private val scrollState: ScrollState,
    private val itemWidthPx: Float,
    private val maxCol: Int,
    private val density: Density
) : FlingBehavior {

    override suspend fun ScrollScope.performFling(initialVelocity: Float): Float {
        if (maxCol <= 0) return 0f

        val currentValue = scrollState.value.toFloat()
        // Floor picks the column starting at or before the offset: width 300 and offset 650 give
        // column 2 with remainder 50, and threshold 30, so it is not near the edge.
        val currentCol = kotlin.math.floor(currentValue / itemWidthPx).toInt()
        val remainder = currentValue - currentCol * itemWidthPx
        val threshold = itemWidthPx / 10f
        val nearEdge = remainder <= threshold

        val targetCol = when {
            initialVelocity > 0f -> currentCol + 1
            initialVelocity < 0f -> if (nearEdge) currentCol - 1 else currentCol
            else -> return 0f
        }.coerceIn(0, maxCol)

        // The last column may end short of a full width, so the target stops at the scroll limit.
        val target = (targetCol * itemWidthPx).coerceAtMost(scrollState.maxValue.toFloat())

        if (target == currentValue) return 0f

        val distance = target - currentValue
        // 90 ms per 160 dp of travel, at least 1 ms
        val animationDurationMillis = (
            abs(distance) /
                (density.density * 160f) *
                90f
            ).toInt().coerceAtLeast(1)
        // Elapsed time counts from this frame, so progress starts near zero.
        val startTimeNanos = withFrameNanos { it }
        var prevValue = currentValue

        while (true) {
            val frameTimeNanos = withFrameNanos { it }
            val elapsedMillis = (frameTimeNanos - startTimeNanos) / 1_000_000f
            val progress = (elapsedMillis / animationDurationMillis).coerceIn(0f, 1f)
            val easedProgress = STICKY_DECELERATE.transform(progress)
            val nextValue = currentValue + distance * easedProgress
            // Scrolling by the change since the last applied value keeps the total movement equal
            // to distance.
            val delta = nextValue - prevValue
            if (delta != 0f) {
                prevValue = nextValue
                scrollBy(delta)
            }
            if (progress >= 1f) break
        }
        return 0f
    }
}
