/*
 * Calls back as the surrounding route entry's lifecycle moves: active while it is at least
 * [activeState], background when it drops below STARTED (covered by another route, window
 * minimised or closed), cleared once the entry has left the back stack.
 */
package io.legado.app.ui.root

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentCompositeKeyHash
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.Lifecycle

val LocalRouteEntry = staticCompositionLocalOf<RouteEntry?> { null }

@Composable
fun OnRouteLifecycle(
    activeState: Lifecycle.State = Lifecycle.State.RESUMED,
    onActive: () -> Unit = {},
    onInactive: () -> Unit = {},
    onBackground: () -> Unit = {},
    onCleared: (() -> Unit)? = null,
) {
    val entry = LocalRouteEntry.current ?: return
    val active = rememberUpdatedState(onActive)
    val inactive = rememberUpdatedState(onInactive)
    val background = rememberUpdatedState(onBackground)
    val cleared = rememberUpdatedState(onCleared)
    val slot = currentCompositeKeyHash
    LaunchedEffect(entry) {
        if (cleared.value != null) entry.clearedCallbacks[slot] = { cleared.value?.invoke() }
        var isActive = false
        var started = false
        try {
            entry.lifecycle.collect { state ->
                if (state.isAtLeast(activeState) != isActive) {
                    isActive = !isActive
                    if (isActive) active.value() else inactive.value()
                }
                if (state.isAtLeast(Lifecycle.State.STARTED) != started) {
                    started = !started
                    if (!started) background.value()
                }
            }
        } finally {
            // Leaving composition (the window closes, the UI is recreated) ends the active span too.
            if (isActive) inactive.value()
            if (started) background.value()
        }
    }
}
