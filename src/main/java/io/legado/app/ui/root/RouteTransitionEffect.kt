/*
 * Runs one pass of route bookkeeping against the current entry list. It first notifies the model
 * store, then animates any segment that the transition state resolves, and finally prunes saved UI
 * state. Progress runs from 0 to 1 for a new segment, or back down to 0 for a reversing one. The
 * retained ID set is shared between passes, so each pass diffs against the previous one.
 */
package io.legado.app.ui.root

import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder

internal suspend fun routeTransitionEffect(
    screenModelStore: ScreenModelStore,
    routeTransition: RouteTransitionState,
    transitionSampler: RouteTransitionSampler,
    effectiveSpec: RouteTransitionSpec,
    entries: State<List<RouteEntry>>,
    retainedEntryIds: MutableState<Set<RouteEntryId>>,
    saveableStateHolder: SaveableStateHolder,
) {
    // This runs before resolve and any animation, so the store sees the entry list before the
    // transition plays.
    screenModelStore.notifyPreRemoved(entries.value)
    val next = routeTransition.resolve(entries.value)
    if (next != null) {
        routeTransition.applySegment(next)
        if (next.reversing) {
            // Play back only the part of the pop animation that is still left.
            val remaining = routeTransition.progress.value
            // The duration scales with the progress left: a 300 ms pop at progress 0.4 runs (300 *
            // 0.4).toInt() = 120 ms. coerceAtLeast keeps it at least 1 ms.
            routeTransition.progress.animateTo(
                targetValue = 0f,
                animationSpec = tween(
                    durationMillis = (transitionSampler.popDurationMillis * remaining).toInt().coerceAtLeast(1),
                    easing = effectiveSpec.popEasing.toComposeEasing(),
                ),
            )
        } else {
            // Each new segment restarts from zero, so its animation plays in full.
            routeTransition.progress.snapTo(0f)
            routeTransition.progress.animateTo(
                targetValue = 1f,
                animationSpec = tween(
                    durationMillis = if (next.forward) {
                        transitionSampler.pushDurationMillis
                    } else {
                        transitionSampler.popDurationMillis
                    },
                    easing = if (next.forward) {
                        effectiveSpec.pushEasing.toComposeEasing()
                    } else {
                        effectiveSpec.popEasing.toComposeEasing()
                    },
                ),
            )
        }
        // The entries are read again after the animation suspends, so settle sees the list as it
        // stands then.
        routeTransition.settle(entries.value)
    }
    screenModelStore.retain(entries.value)
    // LinkedHashSet keeps entry order. IDs in the old set but not the new one lose their saveable
    // state before the set is replaced.
    val currentIds = entries.value.mapTo(LinkedHashSet()) { it.id }
    (retainedEntryIds.value - currentIds).forEach { saveableStateHolder.removeState(it.value) }
    retainedEntryIds.value = currentIds
}
