/*
 * Handles one vertical drag of the sheet. It waits for a press and ignores it while dismissing,
 * while dragging is off, or when the press lands in the exclusion area. After touch slop it
 * cancels any bounce and moves the shared drag offset with damping. On release it passes the
 * vertical velocity to settleDrag.
 */
package io.legado.app.ui.compose.component

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitVerticalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.LayoutCoordinates
import kotlinx.coroutines.Job

internal suspend fun AwaitPointerEventScope.awaitSheetDrag(
    dragEnabled: State<Boolean>,
    expandDistance: () -> Float,
    settleDrag: (Float) -> Unit,
    dismissing: MutableState<Boolean>,
    sheetCoordinates: MutableState<LayoutCoordinates?>,
    dragExclusion: SheetDragExclusion,
    bounceJob: MutableState<Job?>,
    dragOffset: MutableState<Float>,
) {
    // With requireUnconsumed false, a press already consumed by a child still starts this handler.
    val down = awaitFirstDown(requireUnconsumed = false)
    if (dismissing.value) {
        // While dismissing, swallow the gesture until every pointer is released
        var pointerEvent = awaitPointerEvent(PointerEventPass.Final)
        while (pointerEvent.changes.any { it.pressed }) {
            pointerEvent = awaitPointerEvent(PointerEventPass.Final)
        }
        return
    }
    // The press is tested in window coordinates; with no recorded sheet coordinates it counts as
    // outside the exclusion.
    val isInDragExclusion = sheetCoordinates.value
        ?.let { coordinates ->
            dragExclusion.contains(coordinates.localToWindow(down.position))
        } == true
    if (!dragEnabled.value || isInDragExclusion) {
        return
    }
    var dragSlop = 0f
    // A null result, when the pointer lifts or is consumed before vertical slop is crossed, ends
    // the handler with no drag.
    val dragStart = awaitVerticalTouchSlopOrCancellation(down.id) { change, overSlop ->
        change.consume()
        dragSlop = overSlop
    } ?: return

    bounceJob.value?.cancel()
    bounceJob.value = null
    // Dragging is damped and may not pull the sheet above its expanded position
    dragOffset.value = (dragOffset.value + dragSlop * 0.6f)
        .coerceAtLeast(-expandDistance())
    // The down and slop points are seeded first so that even a very short drag yields a velocity.
    val velocityTracker = VelocityTracker()
    velocityTracker.addPosition(down.uptimeMillis, down.position)
    velocityTracker.addPosition(dragStart.uptimeMillis, dragStart.position)
    drag(dragStart.id) { pointerInputChange ->
        val delta = pointerInputChange.positionChange().y
        pointerInputChange.consume()
        velocityTracker.addPosition(pointerInputChange.uptimeMillis, pointerInputChange.position)
        // Example: a 20 px downward move adds 12 px; with an expandDistance of 300, upward drags
        // stop at -300.
        dragOffset.value = (dragOffset.value + delta * 0.6f)
            .coerceAtLeast(-expandDistance())
    }
    // Runs once the drag ends; a positive value means a downward fling.
    settleDrag(velocityTracker.calculateVelocity().y)
}
