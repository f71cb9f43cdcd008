/*
 * Opens a scroll session on the state and flings it by the reversed velocity, suspending until
 * finished.
 */
package io.legado.app.ui.book.audio

import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollableState

suspend fun scrollFling(
    flingScrollState: ScrollableState,
    flingBehavior: FlingBehavior,
    velocity: Float
) = flingScrollState.scroll {
    performFlingBy(flingBehavior, velocity)
}
