/*
 * Runs the fling behavior in this scroll scope with the velocity negated, reversing its direction.
 */
package io.legado.app.ui.book.audio

import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope

suspend fun ScrollScope.performFlingBy(
    flingBehavior: FlingBehavior,
    velocity: Float,
) = flingBehavior.run {
    performFling(-velocity)
}
