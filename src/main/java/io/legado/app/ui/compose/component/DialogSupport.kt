/*
 * Pieces AppDialog uses: the enter/exit progress animations and arrow-key focus movement.
 */
package io.legado.app.ui.compose.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import io.legado.app.ui.root.DialogTransitionSpec

/**
 * Wraps this Animatable and the spec in a DialogEnterAnimation and returns whatever its
 * animateEnter returns. Because it is a suspend function, it must be called from a coroutine such
 * as a LaunchedEffect.
 */
internal suspend fun Animatable<Float, AnimationVector1D>.enterAnimation(spec: DialogTransitionSpec) =
    DialogEnterAnimation(this, spec).animateEnter()

/** Called once dismissal is decided; runs onDismissRequest when the exit finishes. */
internal suspend fun Animatable<Float, AnimationVector1D>.exitAnimation(spec: DialogTransitionSpec, onDismissRequest: () -> Unit) =
    DialogExitAnimation(this, spec, onDismissRequest, mutableStateOf(true)).animateExit()

/** Arrow keys nobody inside used move the focus. */
internal fun Modifier.directionKeyFocusNavigation(focusManager: FocusManager): Modifier = onKeyEvent { e ->
    if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
    // Key-up events have already returned false above, so one press moves focus only once. Any key
    // other than the four arrows also returns false, so it keeps travelling to the handlers of
    // outer nodes.
    val direction = when (e.key) {
        Key.DirectionUp -> FocusDirection.Up
        Key.DirectionDown -> FocusDirection.Down
        Key.DirectionLeft -> FocusDirection.Left
        Key.DirectionRight -> FocusDirection.Right
        else -> return@onKeyEvent false
    }
    // The Boolean from moveFocus is the handler's result. The event counts as consumed only when
    // focus really moved. At the edge of the focus order the arrow key still reaches outer
    // handlers.
    focusManager.moveFocus(direction)
}
