/*
 * Page input: the turn itself, the per-gesture touch block, and mouse input (a click in the left or
 * right third turns, the middle opens the menu, the wheel turns or scrolls, a press held or dragged
 * selects text, the handles move its ends).
 */
package io.legado.app.ui.book.read.page

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.rememberTextMeasurer
import io.legado.app.ui.book.read.ReadBookViewModelShared
import io.legado.app.ui.book.read.page.delegate.PageDelegateCompose
import io.legado.app.ui.book.read.page.entities.PageDirectionShared
import io.legado.app.ui.book.read.page.entities.column.TextColumn
import io.legado.app.ui.book.read.openReviewAt
import kotlinx.coroutines.CoroutineScope

/** Moves to the next page (or chapter) or the previous one, without motion; false when there is none. */
fun turnPage(viewModel: ReadBookViewModelShared, direction: PageDirectionShared): Boolean = when (direction) {
    // Each turn is passed to the view model, which reports whether a page was there to move to.
    PageDirectionShared.NEXT -> viewModel.moveToNextPage()
    PageDirectionShared.PREV -> viewModel.moveToPrevPage()
    // NONE never reaches the view model.
    PageDirectionShared.NONE -> false
}

/** Text measuring for what the page view draws besides laid-out lines (tips, messages). */
val LocalReaderTextMeasurer = staticCompositionLocalOf<TextMeasurer?> { null }

@Composable
fun rememberReaderTextMeasurer(): TextMeasurer = rememberTextMeasurer()

/** What mouse input asks of the page delegate. */
interface MouseDragDelegate {
    // Only the direction is given; the delegate decides how the page turns.
    fun turnByMouse(direction: PageDirectionShared)
    /** [deltaY] > 0 for the wheel turned towards the user. */
    fun onWheel(deltaY: Float)
}

/** The block for one touch gesture, see [readPageTapGesture]. */
fun pageGestureHandler(
    tapScope: CoroutineScope,
    selection: PageSelectionState,
    haptic: HapticFeedback,
    latestMandatoryGestureBoundPx: State<Float>,
    latestOnPageLongPress: State<(Float, Float) -> Unit>,
    latestHandleAt: State<(Float, Float) -> SelectionHandle?>,
    latestOnDismissSelectionMenu: State<() -> Unit>,
    latestDelegate: State<PageDelegateCompose>,
    latestDragHandle: State<(SelectionHandle, Float, Float) -> Boolean>,
    latestSystemBarTopPx: State<Int>,
    latestHeaderTipPx: State<Int>,
    latestPageWidth: State<Float>,
    latestShowSelectionMenu: State<() -> Unit>,
    latestOnTapAt: State<(Float, Float) -> Unit>,
): suspend AwaitPointerEventScope.() -> Unit = {
    readPageTapGesture(
        tapScope, selection, haptic, latestMandatoryGestureBoundPx, latestOnPageLongPress,
        latestHandleAt, latestOnDismissSelectionMenu, latestDelegate, latestDragHandle,
        latestSystemBarTopPx, latestHeaderTipPx, latestPageWidth, latestShowSelectionMenu,
        latestOnTapAt,
    )
}

/**
 * Loops forever over the pointer events of this input scope and acts only on mouse pointers. A
 * left press is tracked in an inner loop until release, and then the outcome is chosen from what
 * happened during the press.
 */
suspend fun PointerInputScope.readerMouseGestures(
    delegate: MouseDragDelegate,
    onClick: (TextColumn?) -> Unit,
    onPageLongPress: (Float, Float) -> Unit,
    onIsSelecting: () -> Boolean,
    onShouldDismissSelection: () -> Boolean,
    onDismissSelection: () -> Unit,
    onExtendSelection: (Float, Float) -> Unit,
    menuVisible: () -> Boolean,
    onHandleAt: (Float, Float) -> SelectionHandle?,
    onDragHandle: (SelectionHandle, Float, Float) -> Boolean,
    onStartLongPressSelection: () -> Unit,
    onEndSelection: () -> Unit,
    onShowMenu: () -> Unit,
) = awaitPointerEventScope {
    while (true) {
        val event = awaitPointerEvent()
        // A first change from a touch or pen is skipped without being consumed, leaving it to the
        // touch handler on the same area.
        val down = event.changes.firstOrNull()?.takeIf { it.type == PointerType.Mouse } ?: continue
        // While the menu shows, every mouse event passes through untouched.
        if (menuVisible()) continue
        when {
            // The wheel's vertical delta goes to the delegate, and the event is consumed.
            event.type == PointerEventType.Scroll -> {
                delegate.onWheel(down.scrollDelta.y)
                down.consume()
            }
            // Moves and releases outside a press do nothing here; drags are read by the inner loop
            // below.
            event.type != PointerEventType.Press -> Unit
            // A right click only reopens the selection menu, and only while a selection is active.
            event.buttons.isSecondaryPressed -> if (onIsSelecting()) onShowMenu()
            event.buttons.isPrimaryPressed -> {
                down.consume()
                val x0 = down.position.x
                val y0 = down.position.y
                // Handles are tested only during a selection. A press on a handle neither
                // dismisses the selection nor starts a new one.
                val handle = if (onIsSelecting()) onHandleAt(x0, y0) else null
                val dismissed = handle == null && onShouldDismissSelection()
                if (dismissed) onDismissSelection()
                var moved = false
                var selecting = false
                while (true) {
                    // The long-press timeout applies only while the press is still undecided.
                    // After a move, a selection start, a dismissal or a handle hit, the loop waits
                    // for the next event without limit.
                    val wait = if (moved || selecting || dismissed || handle != null) Long.MAX_VALUE else viewConfiguration.longPressTimeoutMillis
                    val e = withTimeoutOrNull(wait) { awaitPointerEvent() }
                    // A timeout means the button was held still, so a long press selects at the
                    // press point.
                    if (e == null) {
                        selecting = true
                        onPageLongPress(x0, y0)
                        onStartLongPressSelection()
                        continue
                    }
                    val c = e.changes.firstOrNull() ?: break
                    // Button release, or an event with no change, ends the press.
                    if (!c.pressed) break
                    c.consume()
                    // The first move past touch slop marks a drag. A drag not on a handle, with no
                    // selection started and none dismissed, starts one at the press point, so the
                    // selection spans from where the button went down.
                    if (!moved && (c.position - down.position).getDistance() > viewConfiguration.touchSlop) {
                        moved = true
                        if (handle == null && !selecting && !dismissed) {
                            selecting = true
                            onPageLongPress(x0, y0)
                        }
                    }
                    // Jitter within slop never drags a handle or extends the selection.
                    if (!moved) continue
                    when {
                        handle != null -> onDragHandle(handle, c.position.x, c.position.y)
                        selecting -> onExtendSelection(c.position.x, c.position.y)
                    }
                }
                when {
                    // A handle drag or selection shows the menu if text is still selected,
                    // otherwise ends the selection. A dismissing press does nothing more.
                    handle != null || selecting -> if (onIsSelecting()) onShowMenu() else onEndSelection()
                    dismissed -> Unit
                    (delegate as? PageDelegateCompose)?.viewModel?.openReviewAt(x0, y0) == true -> Unit
                    x0 < size.width / 3f -> delegate.turnByMouse(PageDirectionShared.PREV)
                    x0 > size.width * 2 / 3f -> delegate.turnByMouse(PageDirectionShared.NEXT)
                    else -> onClick(null)
                }
            }
        }
    }
}
