/*
 * Plays a dialog's exit by tweening progress to 0 with the spec's exit duration and easing. It
 * then reports the dismissal, but only once the dismissing flag has been set.
 */
package io.legado.app.ui.compose.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

import io.legado.app.ui.root.DialogTransitionSpec
import io.legado.app.ui.root.toComposeEasing

internal class DialogExitAnimation(
    private val progress: Animatable<Float, AnimationVector1D>,
    private val dialogSpec: DialogTransitionSpec,
    private val onDismissRequest: () -> Unit,
    private val dismissing: MutableState<Boolean>
) {

    suspend fun animateExit() {
        // Without the flag, the call does nothing and the dialog stays shown.
        if (dismissing.value) {
            progress.animateTo(
                targetValue = 0f,
                animationSpec = tween(
                    durationMillis = dialogSpec.exitDurationMillis,
                    easing = dialogSpec.exitEasing.toComposeEasing()
                )
            )
            // Runs only after animateTo returns. If the tween is cancelled, the dismiss request is
            // never made.
            onDismissRequest()
        }
    }
}
