/*
 * Runs one awaitSheetDrag pass for each pointer gesture on the sheet, passing it the shared drag
 * state. The handler keeps no state of its own. The offset, dismissing flag, bounce job and sheet
 * coordinates all live in the MutableState holders it is given.
 */
package io.legado.app.ui.compose.component

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates
import kotlinx.coroutines.Job

/**
 * Takes State holders instead of plain values, so the gesture loop reads the current flag and
 * offset each time and not values captured at construction.
 */
internal class SheetDragGestureHandler(
    private val dragEnabled: State<Boolean>,
    private val expandDistance: () -> Float,
    private val settleDrag: (Float) -> Unit,
    private val dismissing: MutableState<Boolean>,
    private val sheetCoordinates: MutableState<LayoutCoordinates?>,
    private val dragExclusion: SheetDragExclusion,
    private val bounceJob: MutableState<Job?>,
    private val dragOffset: MutableState<Float>
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // awaitEachGesture reruns the block for every new gesture, after all pointers of the
        // previous one have lifted.
        awaitEachGesture {
            awaitSheetDrag(
                dragEnabled = dragEnabled,
                expandDistance = expandDistance,
                settleDrag = settleDrag,
                dismissing = dismissing,
                sheetCoordinates = sheetCoordinates,
                dragExclusion = dragExclusion,
                bounceJob = bounceJob,
                dragOffset = dragOffset
            )
        }
    }
}
