/*
 * Drives a dialog's progress Animatable up to 1 with a tween whose duration and easing come from
 * the transition spec.
 */
package io.legado.app.ui.compose.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

import io.legado.app.ui.root.DialogTransitionSpec
import io.legado.app.ui.root.toComposeEasing

internal class DialogEnterAnimation(
    private val progress: Animatable<Float, AnimationVector1D>,
    private val dialogSpec: DialogTransitionSpec
) {

    /**
     * Starts from whatever value progress holds, so a partly exited dialog resumes from there. The
     * call suspends until the tween finishes or is interrupted.
     */
    suspend fun animateEnter() {
        progress.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = dialogSpec.enterDurationMillis,
                easing = dialogSpec.enterEasing.toComposeEasing()
            )
        )
    }
}
