/*
 * Animates a float progress value down to 0 using the dialog spec's exit duration and easing, then
 * requests dismissal, but only when the dismissing flag is already set.
 */
package io.legado.app.ui.compose.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import io.legado.app.ui.root.DialogTransitionSpec
import io.legado.app.ui.root.toComposeEasing

private suspend fun Animatable<Float, AnimationVector1D>.animateExit(
    dialogSpec: DialogTransitionSpec,
    onDismissRequest: () -> Unit,
    dismissing: MutableState<Boolean>,
) {
    if (dismissing.value) {
        animateTo(
            targetValue = 0F,
            animationSpec = tween(
                durationMillis = dialogSpec.exitDurationMillis,
                easing = dialogSpec.exitEasing.toComposeEasing(),
            )
        )
        // Reached only after animateTo returns normally, so an interrupted exit animation never
        // requests dismissal.
        onDismissRequest()
    }
}
