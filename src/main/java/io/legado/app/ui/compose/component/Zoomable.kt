/*
 * Applies pinch zoom, single-finger panning, fling, double-tap zoom and tap or long-press
 * callbacks to any composable through a Modifier. Scale and offset live in remembered states, and
 * the graphicsLayer reads them. The gesture loop, the fling coroutine and the double-tap animation
 * all write them. At scale 1, single-finger moves are left unconsumed so a parent pager can still
 * swipe. The private helpers derive pan limits from the container size and an optional content
 * aspect ratio. Gestures, fling and double tap use those limits to keep content from leaving the
 * container.
 */
package io.legado.app.ui.compose.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.animate
import androidx.compose.animation.splineBasedDecay
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import io.legado.app.ui.compose.theme.LocalEInk
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * 图片捏合缩放 + 拖动平移 + 惯性滚动（fling）+ 双击缩放 + 长按/单击回调。
 *
 * 层级规则：
 * - 未缩放（scale == 1）时，单指事件不被消费，穿透给外层
 *   [androidx.compose.foundation.pager.HorizontalPager]，自然支持左右翻页；
 * - 缩放后接管手势：捏合改变 scale，单指拖动只在 scale > 1 时生效平移，
 *   手指离屏后按最后速度惯性滚动；
 * - 双击在 1 与 [doubleTapScale] 间切换（墨水屏模式下即时切换，否则带动画）；长按带触觉反馈；
 *   单击回调 [onTap]。
 *
 * 缩放中心以捏合中点（双击点）为基准，并按缩放比例补偿平移，避免视觉跳跃。
 */
@Composable
fun Modifier.zoomable(
    maxScale: Float = 4f,
    doubleTapScale: Float = 2f,
    // 内容自然宽高比（宽/高，如图片）。null 表示按容器铺满内容（文本页）。
    // 提供后，缩放/平移边界按“内容自然矩形全包容于容器”计算，四边都可平移，
    // 避免内容缩放后按容器夹紧在上下边缘留白。
    contentAspectRatio: Float? = null,
    onLongPress: (() -> Unit)? = null,
    onTap: (() -> Unit)? = null,
): Modifier {
    val isEInk = LocalEInk.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    // Keyed on density because the spline decay converts velocities in pixels, so a density change
    // needs a new spec.
    val decaySpec = remember(density) { splineBasedDecay<Float>(density) }
    // The zoom pointerInput block uses Unit as its key and never restarts, and the tap block restarts
    // only when a callback appears or disappears, so both read parameters through these updated
    // states to see the latest values.
    val maxScaleState = androidx.compose.runtime.rememberUpdatedState(maxScale)
    val doubleTapScaleState = androidx.compose.runtime.rememberUpdatedState(doubleTapScale)
    val aspectRatioState =
        androidx.compose.runtime.rememberUpdatedState(contentAspectRatio)
    val onLongPressState = androidx.compose.runtime.rememberUpdatedState(onLongPress)
    val onTapState = androidx.compose.runtime.rememberUpdatedState(onTap)

    // Shared by the gesture loop, startFling, the double-tap handler and graphicsLayer, so
    // changing one of these states redraws the layer.
    val scale = remember { mutableFloatStateOf(1f) }
    val offsetX = remember { mutableFloatStateOf(0f) }
    val offsetY = remember { mutableFloatStateOf(0f) }
    // 惯性滚动用的 Animatable：启动时 snapTo 当前平移，再按松手速度 animateDecay。
    val flingAnimX = remember { Animatable(0f) }
    val flingAnimY = remember { Animatable(0f) }
    val containerSize = remember { mutableStateOf(IntSize.Zero) }
    // Holds the running fling or double-tap animation so that cancelFling can stop it from a new
    // touch or a double tap.
    val flingJob = remember { mutableStateOf<Job?>(null) }

    return this
        .onSizeChanged { containerSize.value = it }
        .pointerInput(Unit) {
            // Converted once per pointer block: flings below about 50dp/s are ignored, and flings
            // above 8000dp/s are capped.
            val minFlingVelocity = 50.dp.toPx()
            val maxFlingVelocity = 8000.dp.toPx()
            // 单次手势：未消费事件默认穿透给外层 Pager；命中捏合/拖动时消费事件。
            awaitEachGesture {
                // requireUnconsumed = false starts the gesture even when another handler has
                // already consumed the down event.
                awaitFirstDown(requireUnconsumed = false)
                // 新的触摸打断正在进行的惯性滚动
                cancelFling(flingAnimX, flingAnimY, flingJob)
                // Local copies accumulate changes across events in this gesture, starting from the
                // values that any fling or animation left behind.
                var localScale = scale.floatValue
                var localOffsetX = offsetX.floatValue
                var localOffsetY = offsetY.floatValue
                val velocityTracker = VelocityTracker()
                do {
                    val event = awaitPointerEvent()
                    val pressed = event.changes.filter { it.pressed }

                    if (pressed.size >= 2) {
                        val zoom = event.calculateZoom()
                        // Example: at localScale 1 with zoom 1.5, newScale becomes 1.5 and k
                        // becomes 1.5. At the maxScale of 4 with zoom 1.2, newScale stays 4 and k
                        // is 1, so only panning applies.
                        val newScale = (localScale * zoom).coerceIn(1f, maxScaleState.value)
                        val k = newScale / localScale
                        // Uses the previous pointer positions so the zoom anchors to where the
                        // fingers were before this event's movement.
                        val centroid = event.calculateCentroid(useCurrent = false)
                        val pan = event.calculatePan()
                        // 中点缩放 + 平移，按旧坐标比例补偿避免视觉跳变；再夹紧到边界内。
                        val newOffset = Offset(
                            x = (centroid.x - containerSize.value.width / 2f) * (1 - k) +
                                localOffsetX * k + pan.x,
                            y = (centroid.y - containerSize.value.height / 2f) * (1 - k) +
                                localOffsetY * k + pan.y,
                        )
                        // Keeps the point under the centroid fixed. Example: width 1000, centroid
                        // x 700, offset 0, k 2 gives (700−500)(1−2) = −200. Content point 700 is
                        // drawn at 500 + (700−500)·2 − 200 = 700.
                        localScale = newScale
                        localOffsetX = clampX(containerSize, aspectRatioState, newOffset.x, newScale)
                        localOffsetY = clampY(containerSize, aspectRatioState, newOffset.y, newScale)
                        // Only moved pointers are consumed, so a still second finger does not hide
                        // its events.
                        event.changes.forEach { if (it.positionChanged()) it.consume() }
                        offsetX.floatValue = localOffsetX
                        offsetY.floatValue = localOffsetY
                        scale.floatValue = localScale
                        // 捏合期间的位移不计入惯性速度
                        velocityTracker.resetTracking()
                    } else if (pressed.size == 1 && localScale > 1f) {
                        val change = pressed.first()
                        val pan = event.calculatePan()
                        val newOffsetX = clampX(
                            containerSize, aspectRatioState, localOffsetX + pan.x, localScale
                        )
                        val newOffsetY = clampY(
                            containerSize, aspectRatioState, localOffsetY + pan.y, localScale
                        )
                        // 边界由 clamp 负责；即使位移已被夹紧为 0，
                        // 只要手指在屏幕内，仍须消费事件，否则外层 Pager 会触发翻页。
                        pressed.forEach { it.consume() }
                        offsetX.floatValue = newOffsetX
                        offsetY.floatValue = newOffsetY
                        localOffsetX = newOffsetX
                        localOffsetY = newOffsetY
                        // Only single-finger drags feed the tracker, so the fling speed reflects
                        // pure panning.
                        velocityTracker.addPosition(change.uptimeMillis, change.position)
                    }
                } while (event.changes.any { it.pressed })

                // localScale is 1 only when a pinch brought the scale back down. The else branch
                // then snaps any leftover offset to 0.
                if (localScale > 1f) {
                    // 手指抬起：按最后速度启动惯性滚动
                    val velocity = velocityTracker.calculateVelocity()
                    val x = velocity.x.coerceIn(-maxFlingVelocity, maxFlingVelocity)
                    val y = velocity.y.coerceIn(-maxFlingVelocity, maxFlingVelocity)
                    // A fling starts if either axis passes the threshold. For example, x = 30dp/s
                    // with y = 600dp/s still flings both axes.
                    if (abs(x) > minFlingVelocity || abs(y) > minFlingVelocity) {
                        startFling(
                            isEInk, scope, scale, flingAnimX, flingAnimY, flingJob, offsetX, offsetY,
                            containerSize, aspectRatioState, decaySpec, x, y,
                        )
                    }
                } else if (scale.floatValue <= 1f) {
                    // 回到 1 倍：清零偏移
                    offsetX.floatValue = 0f
                    offsetY.floatValue = 0f
                    scale.floatValue = 1f
                }
            }
        }
        .pointerInput(onLongPress != null, onTap != null) {
            // A separate pointerInput, so tap detection runs alongside the zoom loop instead of
            // competing inside it.
            detectTapGestures(
                onDoubleTap = { tap ->
                    cancelFling(flingAnimX, flingAnimY, flingJob)
                    val oldScale = scale.floatValue
                    val newScale =
                        if (oldScale > 1f) 1f else doubleTapScaleState.value
                    val containerCenter = Offset(
                        containerSize.value.width / 2f,
                        containerSize.value.height / 2f,
                    )
                    val tapVec = tap - containerCenter
                    val k = newScale / oldScale
                    val startOffset = Offset(offsetX.floatValue, offsetY.floatValue)
                    val targetOffset =
                        clamp(containerSize, aspectRatioState, startOffset * k + tapVec * (1 - k), newScale)
                    if (isEInk) {
                        scale.floatValue = newScale
                        offsetX.floatValue = targetOffset.x
                        offsetY.floatValue = targetOffset.y
                    } else {
                        flingJob.value = scope.launch {
                            // Scale and offset are interpolated linearly by the same fraction, so
                            // at fraction 1 they equal newScale and the clamped target exactly.
                            animate(0f, 1f) { fraction, _ ->
                                scale.floatValue = oldScale + (newScale - oldScale) * fraction
                                val offset = startOffset + (targetOffset - startOffset) * fraction
                                offsetX.floatValue = offset.x
                                offsetY.floatValue = offset.y
                            }
                        }
                    }
                },
                onLongPress = onLongPressState.value?.let {
                    { _: Offset -> haptic.performHapticFeedback(HapticFeedbackType.LongPress);onLongPressState.value?.invoke() }
                },
                onTap = onTapState.value?.let { { _: Offset -> onTapState.value?.invoke() } },
            )
        }
        .graphicsLayer {
            // graphicsLayer scales around the layer's centre by default, which is why the offset
            // math measures from the container centre.
            this.scaleX = scale.floatValue
        this.scaleY = scale.floatValue
        translationX = offsetX.floatValue
            translationY = offsetY.floatValue
        }
}

    // 松手后按速度惯性滚动；墨水屏或未放大时不滚动
    internal fun startFling(
        isEInk: Boolean, scope: CoroutineScope, scale: MutableFloatState,
        flingAnimX: Animatable<Float, AnimationVector1D>, flingAnimY: Animatable<Float, AnimationVector1D>,
        flingJob: MutableState<Job?>, offsetX: MutableFloatState, offsetY: MutableFloatState,
        containerSize: MutableState<IntSize>, aspectRatioState: State<Float?>,
        decaySpec: DecayAnimationSpec<Float>, vx: Float, vy: Float,
    ) {
        if (isEInk) return
        if (scale.floatValue <= 1f) return
        // Cancelling first keeps two fling jobs from writing the offsets at the same time.
        cancelFling(flingAnimX, flingAnimY, flingJob)
        // Captures the scale at release so the fling bounds match the scale being shown.
        val s = scale.floatValue
        flingJob.value = scope.launch {
            flingAnimX.snapTo(offsetX.floatValue)
            flingAnimY.snapTo(offsetY.floatValue)
            // With these bounds, animateDecay stops at the edge. For example, a maxOffsetX of 500
            // means the X decay ends at ±500 instead of running past it.
            maxOffsetX(containerSize, aspectRatioState, s).let { flingAnimX.updateBounds(-it, it) }
            maxOffsetY(containerSize, aspectRatioState, s).let { flingAnimY.updateBounds(-it, it) }
            // coroutineScope lets the job finish only after both axes settle, and cancelling
            // flingJob cancels both children.
            coroutineScope {
                launch {
                    flingAnimX.animateDecay(vx, decaySpec) {
                        offsetX.floatValue = value
                    }
                }
                launch {
                    flingAnimY.animateDecay(vy, decaySpec) {
                        offsetY.floatValue = value
                    }
                }
            }
        }
    }

    /**
     * With a ratio, the content is fitted inside the container. Example: container 1000×2000 and
     * ratio 1 gives a content width of 1000, so scale 2 allows (2000−1000)/2 = 500 of horizontal
     * pan.
     */
    private fun maxOffsetX(size: MutableState<IntSize>, aspectRatioState: State<Float?>, scale: Float): Float {
        val w = size.value.width.toFloat()
        val h = size.value.height.toFloat()
        val r = aspectRatioState.value
        // 提供自然宽高比（图片）：内容按 fit-all 在容器内，
        // 平移越界 = max(0, 内容缩放宽 - 容器宽)/2
        val contentWidth = if (r != null && r > 0f && w > 0f && h > 0f) {
            // A ratio wider than the container fills the width. A narrower ratio fills the height,
            // and its width becomes height times ratio.
            if (r > w / h) w else h * r
        } else w
        // coerceAtLeast keeps the range non-negative, so content narrower than the container
        // cannot pan on that axis.
        return ((contentWidth * scale - w) / 2f).coerceAtLeast(0f)
    }

    private fun maxOffsetY(size: MutableState<IntSize>, aspectRatioState: State<Float?>, scale: Float): Float {
        val w = size.value.width.toFloat()
        val h = size.value.height.toFloat()
        val r = aspectRatioState.value
        // Same example as maxOffsetX: a square image in 1000×2000 is 1000 tall, so it gets no
        // vertical pan until the scale passes 2. At scale 3 it gets (3000−2000)/2 = 500.
        val contentHeight = if (r != null && r > 0f && w > 0f && h > 0f) {
            if (r > w / h) w / r else h
        } else h
        return ((contentHeight * scale - h) / 2f).coerceAtLeast(0f)
    }

    /**
     * Clamps an offset into the symmetric range for scale s, shared by pinch, drag and double tap.
     */
    private fun clampX(size: MutableState<IntSize>, aspectRatioState: State<Float?>, o: Float, s: Float): Float {
        val maxX = maxOffsetX(size, aspectRatioState, s); return o.coerceIn(-maxX, maxX)
    }

    private fun clampY(size: MutableState<IntSize>, aspectRatioState: State<Float?>, o: Float, s: Float): Float {
        val maxY = maxOffsetY(size, aspectRatioState, s); return o.coerceIn(-maxY, maxY)
    }

    internal fun clamp(size: MutableState<IntSize>, aspectRatioState: State<Float?>, o: Offset, s: Float): Offset =
        Offset(clampX(size, aspectRatioState, o.x, s), clampY(size, aspectRatioState, o.y, s))

    /**
     * Clearing bounds matters because snapTo coerces values to the current bounds. The next fling
     * snaps to the current offset before it sets new limits.
     */
    internal fun cancelFling(
        offsetX: Animatable<Float, AnimationVector1D>,
        offsetY: Animatable<Float, AnimationVector1D>,
        flingJob: MutableState<Job?>,
    ) {
        flingJob.value?.cancel()
        flingJob.value = null
        offsetX.updateBounds(null, null)
        offsetY.updateBounds(null, null)
    }
