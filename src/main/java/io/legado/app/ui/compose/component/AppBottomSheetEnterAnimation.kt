/*
 * Animates a float progress value up to 1 using the dialog spec's enter duration and easing,
 * suspending until the animation ends or the calling coroutine is cancelled.
 */
package io.legado.app.ui.compose.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import io.legado.app.ui.root.DialogTransitionSpec
import io.legado.app.ui.root.toComposeEasing

private suspend fun Animatable<Float, AnimationVector1D>.animateEnter(
    dialogSpec: DialogTransitionSpec,
) {
    animateTo(
        targetValue = 1F,
        animationSpec = tween(
            durationMillis = dialogSpec.enterDurationMillis,
            easing = dialogSpec.enterEasing.toComposeEasing(),
        )
    )
}
