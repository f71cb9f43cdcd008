/*
 * State of the manga render layer: the list, its items and orientation, a one-shot jump, the zoom
 * and pan, and the callbacks the reader screen hangs on taps and scrolling. Also the layer's
 * pinch/pan and mouse-drag gestures and the one-page snap of the horizontal mode.
 */
package io.legado.app.ui.book.manga.render

import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.unit.IntSize
import io.legado.app.ui.book.manga.entities.BaseMangaPage
import kotlinx.coroutines.CoroutineScope

class PendingScroll(val index: Int, val scrollOffset: Int = 0, val onApplied: (() -> Unit)? = null)

class MangaRenderState(val listState: LazyListState) {
    var scope: CoroutineScope? = null
    var decaySpec: DecayAnimationSpec<Float>? = null
    var flingBehavior: FlingBehavior? = null
    var horizontal by mutableStateOf(false)
    var items by mutableStateOf<List<BaseMangaPage>>(emptyList())
    var pendingScroll by mutableStateOf<PendingScroll?>(null)
    var awaitingJump = false
    var scale by mutableFloatStateOf(1f)
    var transX by mutableFloatStateOf(0f)
    var transY by mutableFloatStateOf(0f)
    private var size = IntSize.Zero

    var onCenter: (Int, Boolean) -> Unit = { _, _ -> }
    var onIdle: () -> Unit = {}
    var onVisible: (Int, Int) -> Unit = { _, _ -> }
    var onTap: (Offset, IntSize) -> Unit = { _, _ -> }
    var onLongPress: () -> Boolean = { false }

    /**
     * Set once a jump is applied: the item jumped to lies at the top, where the centre line may fall
     * on the next one, so it stays current until the list is scrolled; then the centre seen last counts.
     */
    private var jumpHeld = false
    private var jumpIndex = 0
    private var lastCenter: Pair<Int, Boolean>? = null

    fun jumpTo(index: Int, onApplied: (() -> Unit)? = null) {
        awaitingJump = true
        jumpIndex = index
        pendingScroll = PendingScroll(index, 0) { jumpHeld = true; onApplied?.invoke() }
    }

    /** The list is scrolled: the item at the centre is current again. */
    fun releaseJump() {
        if (!jumpHeld) return
        jumpHeld = false
        lastCenter?.let { (index, reanchored) -> onCenter(index, reanchored) }
    }

    /**
     * Pages take their real size only once their images come in, and until then a jump near the end
     * is cut short by the list's end: while the jump holds it is made again, so its item is at the top.
     */
    suspend fun keepJump() {
        if (jumpHeld && !listState.isScrollInProgress && (listState.firstVisibleItemIndex != jumpIndex || listState.firstVisibleItemScrollOffset != 0)) {
            listState.scrollToItem(jumpIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0)))
        }
    }

    fun onCenterItemChanged(index: Int, reanchored: Boolean) {
        if (listState.isScrollInProgress) releaseJump()
        lastCenter = index to reanchored
        if (!awaitingJump && !jumpHeld) onCenter(index, reanchored)
    }

    fun onScrollIdle() = onIdle()
    fun onVisibleRangeChanged(first: Int, last: Int) = onVisible(first, last)
    fun onContainerSize(size: IntSize) {
        this.size = size
    }

    fun onDoubleTap(at: Offset) {
        if (scale > 1f) zoomTo(1f, Offset.Zero) else zoomTo(2f, Offset(size.width / 2f - at.x, size.height / 2f - at.y))
    }

    fun onLongTap(): Boolean = onLongPress()
    fun onSingleTap(at: Offset) = onTap(at, size)

    private fun zoomTo(s: Float, pan: Offset) {
        scale = s.coerceIn(1f, 4f)
        panTo(pan.x, pan.y)
    }

    private fun panTo(x: Float, y: Float) {
        val mx = size.width * (scale - 1) / 2
        val my = size.height * (scale - 1) / 2
        transX = x.coerceIn(-mx, mx)
        transY = y.coerceIn(-my, my)
    }

    fun zoomBy(zoom: Float, pan: Offset) {
        scale = (scale * zoom).coerceIn(1f, 4f)
        panTo(transX + pan.x, transY + pan.y)
    }

    /** A drag by [d]: pans across the list when zoomed, scrolls along it. */
    fun dragBy(d: Offset) {
        releaseJump()
        if (scale > 1f) panTo(transX + if (horizontal) 0f else d.x, transY + if (horizontal) d.y else 0f)
        listState.dispatchRawDelta(-(if (horizontal) d.x else d.y) / scale)
    }
}

/** Two fingers zoom and pan; one finger pans across the list while zoomed (the list scrolls along). */
internal suspend fun PointerInputScope.webtoonGestures(state: MangaRenderState) = awaitEachGesture {
    awaitFirstDown(requireUnconsumed = false)
    do {
        val event = awaitPointerEvent()
        if (event.changes.count { it.pressed } >= 2) {
            state.zoomBy(event.calculateZoom(), event.calculatePan())
            event.changes.forEach { it.consume() }
        } else if (state.scale > 1f && event.calculateCentroid() != Offset.Unspecified) {
            val pan = event.calculatePan()
            state.zoomBy(1f, if (state.horizontal) Offset(0f, pan.y) else Offset(pan.x, 0f))
        }
    } while (event.changes.any { it.pressed })
}

/** A mouse drag scrolls the list like a finger would. */
internal suspend fun PointerInputScope.mangaMouseDragGestures(state: MangaRenderState) = awaitEachGesture {
    val down = awaitFirstDown(requireUnconsumed = false)
    if (down.type != PointerType.Mouse) return@awaitEachGesture
    var total = Offset.Zero
    while (true) {
        val c = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
        if (!c.pressed) break
        val d = c.position - c.previousPosition
        total += d
        if (total.getDistance() > viewConfiguration.touchSlop) {
            state.dragBy(d)
            c.consume()
        }
    }
}

@Composable
internal fun rememberSinglePageSnapFlingBehavior(listState: LazyListState): FlingBehavior = rememberSnapFlingBehavior(listState)
