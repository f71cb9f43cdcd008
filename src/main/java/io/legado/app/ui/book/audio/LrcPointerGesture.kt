/*
 * Turns one pointer gesture on the lyric view into a drag scroll, a fling or a line tap. Each call
 * waits for one down, follows that pointer until it lifts or vanishes, then returns, so the caller
 * must call it again for each gesture. It shares LrcRuntime with other code: it cancels and
 * replaces scrollJob, sets dragging and increments manualTick at the end.
 */
package io.legado.app.ui.book.audio

import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.input.pointer.util.addPointerInputChange
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.lrcPointerGesture(
    lrc: LrcRuntime,
    scope: CoroutineScope,
    onLineClick: (Int) -> Unit,
    flingScrollState: ScrollableState,
    flingBehavior: FlingBehavior,
) {
    // Unconsumed is not required, so the gesture still starts when another handler already
    // consumed the down.
    val down = awaitFirstDown(requireUnconsumed = false)
    // A new touch stops any scroll or fling still running.
    lrc.scrollJob?.cancel()
    val velocityTracker = VelocityTracker().apply { addPointerInputChange(down) }
    var dragging = false
    try {
        while (true) {
            val event = awaitPointerEvent()
            // The gesture ends once the first pointer is absent from the event.
            val change = event.changes.find { it.id == down.id } ?: break
            velocityTracker.addPointerInputChange(change)
            if (change.position != change.previousPosition) {
                val totalDy = change.position.y - down.position.y
                if (!dragging && abs(totalDy) > viewConfiguration.touchSlop) {
                    dragging = true
                    lrc.dragging = true
                    lrc.beginManualScroll()
                    // The first drag step scrolls by the whole distance from the down point, so
                    // motion inside the slop is not lost: a 20px downward move scrolls by -20.
                    lrc.scrollBy(-totalDy)
                    change.consume()
                } else if (dragging) {
                    lrc.scrollBy(change.previousPosition.y - change.position.y)
                    change.consume()
                }
            }
            if (event.type != PointerEventType.Release) continue
            if (dragging) {
                val vMax = viewConfiguration.maximumFlingVelocity
                // Velocity is capped at the maximum fling velocity on both axes.
                val vy = velocityTracker.calculateVelocity(Velocity(vMax, vMax)).y
                if (abs(vy) > viewConfiguration.minimumFlingVelocity) {
                    lrc.scrollJob?.cancel()
                    // Continue the drag as a fling with the release velocity
                    lrc.scrollJob = scope.launch {
                        flingScrollState.scroll {
                            // Negated like the drag deltas, so the fling keeps the drag's
                            // direction.
                            with(flingBehavior) { performFling(-vy) }
                        }
                    }
                }
            } else {
                // A tap: find the line under the finger, measured from the view's vertical center
                val touchY = lrc.scrollY + change.position.y - size.height / 2f
                // The comparator returns 1 when the touch is above a line, steering the search to
                // earlier lines, so lines must be sorted by offset; a line at offset 100 with
                // height 40 is hit for touchY from 100 up to under 140.
                val idx = lrc.lines.binarySearch { line ->
                    when {
                        touchY < line.offset -> 1
                        touchY >= line.offset + line.height -> -1
                        else -> 0
                    }
                }
                if (idx >= 0) {
                    val hit = lrc.lines[idx]
                    val halfW = hit.layout.size.width / 2f
                    val dx = change.position.x - size.width / 2f
                    // Only taps within the centered width of the hit line's layout count as
                    // clicks.
                    if (dx in -halfW..halfW) onLineClick(hit.time)
                }
            }
            break
        }
    } finally {
        // Runs on release, on a lost pointer and on cancellation, so the dragging flag never stays
        // set.
        lrc.dragging = false
        lrc.manualTick += 1
    }
}
