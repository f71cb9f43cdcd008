/*
 * What the root animates between back stacks: a segment from the last settled top entry to the
 * new one, driven by [RouteTransitionState.progress] (0 = from, 1 = to).
 */
package io.legado.app.ui.root

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

sealed interface TransitionEasing {
    data object Linear : TransitionEasing
    data object FastOutSlowIn : TransitionEasing
    data object DecelerateQuad : TransitionEasing
    data object AccelerateQuad : TransitionEasing
    data class CubicBezier(val x1: Float, val y1: Float, val x2: Float, val y2: Float) : TransitionEasing
    data class Spring(val response: Float, val damping: Float) : TransitionEasing
}

data class RouteTransitionSpec(
    val pushEasing: TransitionEasing = TransitionEasing.FastOutSlowIn,
    val popEasing: TransitionEasing = TransitionEasing.DecelerateQuad,
)

/** Zero durations switch routes at once (e-ink screens). */
data class RouteTransitionSampler(val pushDurationMillis: Int = 280, val popDurationMillis: Int = 240)

data class DialogTransitionSpec(
    val enterDurationMillis: Int,
    val enterEasing: TransitionEasing,
    val enterFadeIn: Boolean,
    val enterScaleFrom: Float,
    val exitDurationMillis: Int,
    val exitEasing: TransitionEasing,
)

class RouteTransitionState {
    /** [forward]: [to] was pushed over [from]; else [from] was popped off [to]. [reversing] undoes a segment. */
    data class Segment(val from: RouteEntry?, val to: RouteEntry, val forward: Boolean, val reversing: Boolean = false)

    val progress = Animatable(1f)
    var segment by mutableStateOf<Segment?>(null)
        private set
    private var settledTop: RouteEntry? = null

    fun resolve(entries: List<RouteEntry>): Segment? {
        val top = entries.lastOrNull() ?: return null
        val running = segment
        // The entry a running push brought in left again before the push finished: play it back.
        if (running != null && running.forward && !running.reversing && running.from == top) return running.copy(reversing = true)
        val from = settledTop
        if (from == null) {
            settledTop = top
            return null
        }
        if (from == top) return null
        return Segment(from, top, forward = from in entries)
    }

    fun applySegment(segment: Segment) {
        this.segment = segment
    }

    fun settle(entries: List<RouteEntry>) {
        settledTop = entries.lastOrNull()
        segment = null
    }
}
