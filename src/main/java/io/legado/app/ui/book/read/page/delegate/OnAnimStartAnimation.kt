/*
 * Drives a simulation page turn by animating progress from 0 to 1 linearly over duration
 * milliseconds. Each frame moves the touch point and offset in proportion, and onAnimStop runs
 * once the animation returns.
 */
package io.legado.app.ui.book.read.page.delegate

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

/**
 * 线性地把触摸点和偏移从起点推到终点，动画结束后调用 onAnimStop。
 */
internal suspend fun SimulationPageDelegateCompose.onAnimStartAnimation(
    duration: Int,
    fromX: Float, dx: Float,
    fromY: Float, dy: Float,
    fromOffset: Float, toOffset: Float
) {
    val anim = Animatable(0f)
    anim.animateTo(
        1f,
        animationSpec = tween(duration, easing = LinearEasing)
    ) {
        touchX = fromX + dx * value
        touchY = fromY + dy * value
        // Linear interpolation: from 0 to 100 at value 0.25 gives 25.
        _currentOffset = fromOffset + (toOffset - fromOffset) * value
    }
    onAnimStop()
}
