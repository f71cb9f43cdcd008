/*
 * Springs the shared drag offset from its current value to a fixed target, writing each frame's
 * value back into the state.
 */
package io.legado.app.ui.compose.component

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState

internal class DragOffsetAnimation(
    private val target: Float,
    private val dragOffset: MutableState<Float>
) {

    /**
     * Suspends until the spring settles or the calling coroutine is cancelled.
     */
    suspend fun animateDragOffset() {
        animate(
            initialValue = dragOffset.value,
            targetValue = target,
            animationSpec = spring()
        ) { value, _ ->
            dragOffset.value = value
        }
    }
}
