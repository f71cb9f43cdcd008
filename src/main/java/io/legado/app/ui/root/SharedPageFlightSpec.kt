/*
 * Pairs an animation duration in milliseconds with its easing curve.
 */
package io.legado.app.ui.root

import androidx.compose.animation.core.Easing

internal data class SharedPageFlightSpec(
    val durationMillis: Int,
    val easing: Easing,
)
