/*
 * Processes one pointer gesture from the first down until every finger lifts, writing zoom and pan
 * straight into the caller's shared scale, panX and panY states within a single event loop. Two or
 * more pressed pointers zoom around their centroid and pan at once. A single pointer drags only
 * after moving past touch slop while scale is above 1. Single-pointer positions feed a velocity
 * tracker, and on release startFling is called when either axis exceeds the minimum velocity.
 */
package io.legado.app.ui.compose.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.input.pointer.util.addPointerInputChange
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.util.fastForEach
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.math.abs

// ════════════════════════════════════════════════════════════════════════════
// 手势处理挂起函数
// ════════════════════════════════════════════════════════════════════════════

/**
 * 等待并处理缩放/平移手势
 *
 * 自定义手势检测，确保 zoom（缩放）和 drag（拖拽）在同一个循环中处理。
 *
 * - 双指：缩放 + 平移
 * - 多指→单指：重置拖拽基准
 * - 单指在放大状态：拖拽移动
 * - 单指在 1x：不消费事件
 *
 * 手势识别：
 * - 记录按下位置，追踪手指移动速度
 * - 移动 > touchSlop 且处于放大状态 → 判定为拖拽
 * - 全部抬起且速度超过阈值 → 惯性滑动
 */
internal suspend fun AwaitPointerEventScope.awaitZoomableGestures(
    minFlingVelocity: Float,
    maxFlingVelocity: Float,
    offsetX: Animatable<Float, AnimationVector1D>,
    offsetY: Animatable<Float, AnimationVector1D>,
    flingJob: MutableState<Job?>,
    eInk: Boolean,
    scope: CoroutineScope,
    scale: MutableFloatState,
    panX: MutableFloatState,
    panY: MutableFloatState,
    size: MutableState<IntSize>,
    currentAspectRatio: State<Float>,
    decaySpec: DecayAnimationSpec<Float>,
    currentMaxScale: State<Float>,
) {
    // requireUnconsumed = false lets the gesture start even when another handler already consumed
    // the down event.
    val down = awaitFirstDown(requireUnconsumed = false)
    cancelFling(offsetX, offsetY, flingJob)
    val velocityTracker = VelocityTracker()
    var isDragging = false
    var wasZoomed = false // 本手势期间是否经历过多指缩放
    var isMultiTouch = false // 上一事件是否为多指
    var lastPos = down.position // 手势内最后一次位置（用于拖拽 delta 计算）
    val touchSlop = viewConfiguration.touchSlop
    velocityTracker.addPointerInputChange(down)
    while (true) {
        val event = awaitPointerEvent()
        val changes = event.changes
        val activeChanges = changes.filter { it.pressed }

        // A release whose velocity stays under the threshold on both axes ends the gesture with no
        // fling.
        if (activeChanges.isEmpty()) {
            // ── 全部抬起 ──
            val vel = velocityTracker.calculateVelocity()
            // Each axis is clamped separately, so vel.x = 9000 with maxFlingVelocity = 8000 passes
            // 8000 while vel.y keeps its own value.
            if (abs(vel.x) > minFlingVelocity || abs(vel.y) > minFlingVelocity) {
                startFling(
                    eInk, scope, scale, offsetX, offsetY, flingJob, panX, panY, size,
                    currentAspectRatio, decaySpec,
                    vel.x.coerceIn(-maxFlingVelocity, maxFlingVelocity),
                    vel.y.coerceIn(-maxFlingVelocity, maxFlingVelocity)
                )
            }
            return
        }

        if (activeChanges.size >= 2) {
            // ── 多指 ≥ 2：缩放 + 平移 ──
            isMultiTouch = true
            wasZoomed = true
            val zoom = event.calculateZoom()
            val centroid = event.calculateCentroid()
            val pan = event.calculatePan()
            val oldScale = scale.floatValue
            // For example, oldScale 2, zoom 1.5 and max 4 give newScale 3 and scaleChange 1.5, but
            // when the clamp bites, scaleChange becomes smaller than zoom.
            val newScale = (oldScale * zoom).coerceIn(1f, currentMaxScale.value)
            val sz = size.value
            val center = Offset(sz.width / 2f, sz.height / 2f)
            val centroidDelta = centroid - center
            val scaleChange = newScale / oldScale
            scale.floatValue = newScale

            val currentOffset = Offset(panX.floatValue, panY.floatValue)
            // Keeps the content point under the centroid fixed: with pan 0, centroid 100 px right
            // of center and scaleChange 2, the offset becomes 0·2 + 100·(1−2) = −100, and the
            // finger pan is then added.
            val newOffset = currentOffset * scaleChange +
                    (centroidDelta * (1 - scaleChange)) + pan
            val clamped = clamp(size, currentAspectRatio, newOffset, newScale)
            panX.floatValue = clamped.x
            panY.floatValue = clamped.y

            // All changes are consumed, released ones included, so outer handlers do not also
            // react to a pinch.
            event.changes.fastForEach { it.consume() }
        } else {
            // ── 恰好 1 指 ──
            val change = activeChanges.first()

            if (isMultiTouch) {
                // 刚从多指变成单指
                // 重置拖拽基准为当前位置，避免之前多指操作产生的跳变
                isMultiTouch = false
                isDragging = false
                lastPos = change.position
                // Dropping samples from the multi-finger phase stops them from skewing a later
                // fling velocity.
                velocityTracker.resetTracking()
            }

            if (isDragging) {
                // The delta is measured from the previous event, so each frame adds only the new
                // movement.
                val dragDelta = change.position - lastPos
                lastPos = change.position
                velocityTracker.addPointerInputChange(change)

                val newOffset = clamp(
                    size, currentAspectRatio,
                    Offset(panX.floatValue, panY.floatValue) + dragDelta,
                    scale.floatValue
                )
                panX.floatValue = newOffset.x
                panY.floatValue = newOffset.y
                change.consume()
            } else if (wasZoomed) {
                // 本手势曾有多指缩放：不判定拖拽，消费事件
                change.consume()
            } else {
                // 判断单指移动是否满足拖拽阈值
                velocityTracker.addPointerInputChange(change)
                // Slop is measured from lastPos, which stays at the down or reset position until
                // dragging starts. At 1x nothing is consumed, so parent scrolling still works, but
                // velocity is still tracked for release.
                if (scale.floatValue > 1f) {
                    val dx = change.position.x - lastPos.x
                    val dy = change.position.y - lastPos.y
                    if (abs(dx) > touchSlop || abs(dy) > touchSlop) {
                        isDragging = true
                        // Moving the baseline here keeps the slop distance from being applied as a
                        // sudden jump on the first drag frame.
                        lastPos = change.position
                    }
                }
                // 未放大时不消费事件
            }
        }
    }
}
