/*
 * Lets the sheet's drag offset take part in nested scrolling. Upward scroll is first spent pulling
 * a raised offset back down to an anchor. Downward scroll the child leaves unused lifts the
 * offset. A fling then settles it.
 */
package io.legado.app.ui.compose.component

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.Job
import kotlin.math.abs

internal class SheetNestedScrollConnection(
    private val expandDistance: () -> Float,
    private val dragOffset: MutableState<Float>,
    private val dragEnabled: State<Boolean>,
    private val dismissing: MutableState<Boolean>,
    private val bounceJob: MutableState<Job?>,
    private val settleDrag: (Float) -> Unit
) : NestedScrollConnection {

    /**
     * Set on the first downward overscroll of a gesture and cleared in onPostFling. While it is
     * set, upward scroll cannot push the offset past where the gesture began.
     */
    private var gestureStartAnchor: Float? = null

    /**
     * dragOffset 的静止锚点：偏移不大于 -expandDistance 的一半时为 -expandDistance，否则为 0。
     * 手势期间和 fling 之后在没有起始锚点时都用这个值。
     */
    private fun restAnchor(): Float {
        val expandDistancePx = expandDistance()
        return if (dragOffset.value <= -expandDistancePx / 2f) -expandDistancePx else 0f
    }

    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // Only direct user scrolling moves the sheet. Fling-driven scroll and the dismissing state
        // are ignored.
        if (!dragEnabled.value || dismissing.value || source != NestedScrollSource.UserInput) {
            return Offset.Zero
        }
        if (available.y >= 0f) {
            return Offset.Zero
        }

        val anchor = gestureStartAnchor ?: restAnchor()
        if (dragOffset.value <= anchor) {
            return Offset.Zero
        }

        bounceJob.value?.cancel()
        bounceJob.value = null

        // The offset moves at 0.6 of finger travel. With offset 30, anchor 0 and available.y -100,
        // the next offset is -30, clamped to 0. usedY is (0-30)/0.6 = -50, so the child still gets
        // the other -50.
        val nextOffset = (dragOffset.value + available.y * 0.6f).coerceAtLeast(anchor)
        val usedY = ((nextOffset - dragOffset.value) / 0.6f).coerceAtLeast(available.y)
        dragOffset.value = nextOffset

        return Offset(0f, usedY)
    }

    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource
    ): Offset {
        if (!dragEnabled.value || dismissing.value || source != NestedScrollSource.UserInput) {
            return Offset.Zero
        }
        if (available.y <= 0f) {
            return Offset.Zero
        }

        if (gestureStartAnchor == null) {
            gestureStartAnchor = restAnchor()
        }

        bounceJob.value?.cancel()
        bounceJob.value = null
        // Returns Offset.Zero, so nothing is reported as consumed, even though the offset grows.
        dragOffset.value = dragOffset.value + available.y * 0.6f

        return Offset.Zero
    }

    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
        val anchor = gestureStartAnchor ?: restAnchor()
        gestureStartAnchor = null
        // Within half a pixel of the anchor, the fling velocity is left to others.
        if (abs(dragOffset.value - anchor) < 0.5f) {
            return Velocity.Zero
        }
        settleDrag(0f)
        // Otherwise the sheet settles and claims all remaining velocity.
        return available
    }
}
