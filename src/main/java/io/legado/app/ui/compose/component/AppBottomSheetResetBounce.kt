/*
 * In full-screen mode, stops any running bounce job and returns the drag offset to zero; otherwise
 * it changes nothing.
 */
package io.legado.app.ui.compose.component

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

private fun resetBounce(
    fullScreen: Boolean,
    bounceJob: MutableState<Job?>,
    dragOffset: MutableState<Float>,
) {
    if (fullScreen) {
        bounceJob.value?.cancel()
        bounceJob.value = null
        dragOffset.value = 0f
    }
}
