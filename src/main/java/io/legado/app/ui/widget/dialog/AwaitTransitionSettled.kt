/*
 * Suspends until a shared-element transition in the scope has run, by observing its active flag as
 * snapshot state.
 */
package io.legado.app.ui.widget.dialog

import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

/**
 * 先等待共享元素过渡开始，再等待其结束。
 */
@OptIn(ExperimentalSharedTransitionApi::class)
internal suspend fun awaitTransitionSettled(scope: SharedTransitionScope): Boolean {
    // Waiting for true first keeps the next wait from returning at once when no transition has
    // begun yet.
    snapshotFlow { scope.isTransitionActive }.first { it }
    // The result is the matched value, so it is always false.
    return snapshotFlow { scope.isTransitionActive }.first { !it }
}
