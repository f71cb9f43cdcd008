/*
 * Runs one touch sequence on the reading page, from the first press until the last finger lifts,
 * and reads events in the Initial pass so it sees them before child handlers. The gesture's state
 * lives in local vars: an anchor point that moves when the tracked finger changes, flags for
 * movement, slight slide and long press, and the selection handle being dragged. A launched
 * coroutine raises the long-press callback after the system timeout unless movement or a handle
 * drag cancels it first. While pressed, moves drag a handle, extend the selection or scroll the
 * page delegate. On release the code chooses a tap, the selection menu or a page turn with
 * vertical velocity.
 */
package io.legado.app.ui.book.read.page

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.input.pointer.util.addPointerInputChange
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.ui.book.read.page.delegate.PageDelegateCompose
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * 在 Initial pass 处理阅读页的点击、滑动、长按、选区扩展与选区柄拖动。
 */
suspend fun AwaitPointerEventScope.readPageTapGesture(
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
) {
    // 在 Initial pass 等待按下，不要求事件未被消费
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // Mouse input leaves at once, with nothing consumed.
    if (down.type == PointerType.Mouse) return

    // 移动/长按以按下锚点为基准，换指后锚点随之更新
    val downX = down.position.x
    val downY = down.position.y
    var x = down.position.x
    var y = down.position.y
    var pointerId = down.id

    // A press with a larger y than the mandatory gesture bound is left alone; during the loop,
    // moves past that bound are skipped the same way.
    if (downY > latestMandatoryGestureBoundPx.value) return

    // touchSlop 用 viewConfiguration
    val slop: Float = viewConfiguration.touchSlop
    // 轻微滑动阈值：pageTouchSlop 为 0 时使用系统 touchSlop，比较时取平方
    val preferenceProvider = runCatching { PreferenceProviders.get() }.getOrNull()
    val preferredSlop = preferenceProvider?.getInt("pageTouchSlop", 0) ?: 0
    // e.g. pageTouchSlop 20 gives a slideSlopSquare of 400, which is compared against dx*dx + dy*dy.
    val slideSlop: Float = if (preferredSlop == 0) slop else preferredSlop.toFloat()
    val slideSlopSquare = slideSlop * slideSlop

    var cancelTap = false
    var isMove = false
    var onSlope = false
    var longPressed = false
    var textSelected = false

    // The job reads the x and y vars when it fires, so after a finger change it reports the new
    // anchor, not downX/downY.
    val longPressJob = tapScope.launch {
        delay(viewConfiguration.longPressTimeoutMillis)
        longPressed = true
        latestOnPageLongPress.value(x, y)
    }

    // 选区或图片菜单显示时：按在柄上则拖动柄，否则取消选区；两种情况都不作为点击处理
    var handleDrag: SelectionHandle? = null
    var downConsumedForSelection = false
    if (selection.isActive || selection.imageMenuShowing) {
        handleDrag = latestHandleAt.value(down.position.x, down.position.y)
        if (handleDrag != null) {
            latestOnDismissSelectionMenu.value()
            longPressJob.cancel()
            longPressed = false
            // Setting this flag keeps the release from counting as a tap, whether a handle was hit
            // or the selection was cancelled.
            downConsumedForSelection = true
        } else {
            selection.cancel()
            latestOnDismissSelectionMenu.value()
            latestDelegate.value.autoPager?.resume()
            downConsumedForSelection = true
        }
    }
    // The delegate is told of the press only when no handle is being dragged, so a handle drag
    // never starts a page move.
    if (handleDrag == null) {
        latestDelegate.value.onDown(down.position.x, down.position.y)
    }
    val velocity = VelocityTracker()
    var lastX = down.position.x
    var lastY = down.position.y

    // 抬起速度在 Initial 循环内累计
    while (true) {
        val e = awaitPointerEvent(PointerEventPass.Initial)
        val change = e.changes.firstOrNull { it.id == pointerId }
        // The gesture ends once the tracked pointer is missing from an event.
        if (change == null) break
        val pressedNow = e.changes.filter { it.pressed }
        // When a new finger is pressed, it becomes the tracked pointer; the anchor and the
        // delegate's start point move to it, and that frame does no other work.
        if (pressedNow.size > 1 && pressedNow.last().id != pointerId) {
            val newPointer = pressedNow.last()
            pointerId = newPointer.id
            x = newPointer.position.x
            y = newPointer.position.y
            latestDelegate.value.setStartPoint(x, y)
            continue
        }
        if (change.isConsumed) {
            // 其他手势已处理
            cancelTap = true
            break
        }
        if (change.pressed) {
            if (change.position.y > latestMandatoryGestureBoundPx.value) continue
            lastX = change.position.x
            lastY = change.position.y
            if (!isMove) {
                val dx = change.position.x - x
                val dy = change.position.y - y
                // Movement is judged per axis against the system slop; e.g. with slop 8, a dx of 9
                // starts a move and cancels the long press.
                if (abs(dx) > slop || abs(dy) > slop) {
                    isMove = true
                    longPressJob.cancel()
                    longPressed = false
                }
            }
            // Velocity is gathered only for page scrolling, not for selection or handle moves.
            if (isMove && !selection.isActive && handleDrag == null) {
                velocity.addPointerInputChange(change)
            }
            // 以锚点的移动总距判轻微滑动，一旦成立便保持
            if (isMove && !onSlope) {
                val dx = change.position.x - x
                val dy = change.position.y - y
                onSlope = dx * dx + dy * dy > slideSlopSquare
            }
            // 拖动选区柄
            val activeHandle = handleDrag
            if (activeHandle != null) {
                longPressJob.cancel()
                longPressed = false
                change.consume()
                if (latestDragHandle.value(activeHandle, change.position.x, change.position.y)) {
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                }
                // Skipping the rest keeps a handle drag from also extending the selection or
                // scrolling.
                continue
            }
            if (selection.isActive) {
                if (isMove) {
                    change.consume()
                    val prevStart = selection.start
                    val prevEnd = selection.end
                    // The y value has the system bar and header tip heights removed, to match the
                    // selection's own coordinates; a haptic tick plays only when start or end
                    // actually changed.
                    selection.extendTo(
                        change.position.x,
                        change.position.y - latestSystemBarTopPx.value - latestHeaderTipPx.value,
                        latestPageWidth.value,
                    )
                    if (selection.start != prevStart || selection.end != prevEnd) {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    }
                }
            } else {
                // The page scrolls only after the slight-slide threshold is crossed, so small
                // jitters stay eligible as a tap.
                if (onSlope) {
                    change.consume()
                    latestDelegate.value.onScroll(change.position.x, change.position.y)
                }
            }
        } else {
            // When the tracked finger lifts while another is still down, tracking moves to that
            // finger; otherwise the loop ends.
            val stillPressed = pressedNow.filterNot { it.id == pointerId }
            if (stillPressed.isNotEmpty()) {
                val newPointer = stillPressed.first()
                pointerId = newPointer.id
                x = newPointer.position.x
                y = newPointer.position.y
                latestDelegate.value.setStartPoint(x, y)
            } else {
                break
            }
        }
    }

    longPressJob.cancel()
    // Another handler consumed the event, so no tap fires, but a started page move is still
    // finished with the last position and vertical velocity.
    if (cancelTap) {
        if (handleDrag == null) {
            if (selection.isActive) {
                latestShowSelectionMenu.value()
            } else if (latestDelegate.value.isMoved) {
                latestDelegate.value.onTouchUp(
                    lastX,
                    lastY,
                    velocity.calculateVelocity().y
                )
            }
            textSelected = false
            latestDelegate.value.autoPager?.resume()
        }
    } else {
        var handledAsTap = false
        // A tap requires no delegate move, no slide, no long press and no selection handling; it
        // reports the anchor point.
        if (!latestDelegate.value.isMoved && !onSlope && !isMove && !longPressed && !downConsumedForSelection) {
            latestOnTapAt.value(x, y)
            handledAsTap = true
        }
        if (!handledAsTap) {
            if (selection.isActive) {
                if (handleDrag != null) {
                    // After a handle drag, the reverse cursor is reset before the menu shows
                    // again.
                    selection.resetReverseCursor()
                }
                latestShowSelectionMenu.value()
            } else if (latestDelegate.value.isMoved) {
                latestDelegate.value.onTouchUp(
                    lastX,
                    lastY,
                    velocity.calculateVelocity().y
                )
            }
            textSelected = false
        }
    }
}
