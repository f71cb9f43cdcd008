/*
 * Animates scale and pan together by driving a single fraction from 0 to 1 with animate's default
 * spec.
 */
package io.legado.app.ui.compose.component

import androidx.compose.animation.core.animate
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.util.lerp

/**
 * 动画缩放目标（双击放大/恢复）
 *
 * 使用默认动画规格，将缩放和平移从起始值同步插值到目标值。
 */
internal suspend fun animateZoomAndPan(
    startScale: Float,
    targetScale: Float,
    startOffset: Offset,
    targetOffset: Offset,
    scale: MutableFloatState,
    panX: MutableFloatState,
    panY: MutableFloatState,
) {
    // Every frame derives all three states from the same fraction, so scale and offset reach their
    // targets together.
    animate(0f, 1f) { frac, _ ->
        scale.floatValue = lerp(startScale, targetScale, frac)
        panX.floatValue = lerp(startOffset.x, targetOffset.x, frac)
        panY.floatValue = lerp(startOffset.y, targetOffset.y, frac)
    }
}
