/*
 * Times a media key hold with a coroutine; on release, it cancels the timer and reports either a
 * short press or the end of a long press.
 */
package io.legado.app.ui.compose.platform

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Distinguishes short and long presses of a media key.
 */
internal class MediaKeyLongPressState {
    private var job: Job? = null
    internal var longPressActive = false

    fun onPress(scope: CoroutineScope, longPressTimeoutMs: Long, onLongPress: () -> Unit) {
        // Presses arriving while the timer still runs are ignored, so key repeats do not restart
        // the countdown.
        if (job?.isActive == true) return
        longPressActive = false
        job = scope.launch {
            delay(longPressTimeoutMs)
            longPressActive = true
            onLongPress()
        }
    }

    fun onRelease(onShortClick: () -> Unit, onLongClickEnd: () -> Unit) {
        job?.cancel()
        job = null
        // With a 500 ms timeout, release at 200 ms gives a short press, and release at 700 ms
        // gives a long-press release.
        if (longPressActive) {
            longPressActive = false
            onLongClickEnd()
        } else {
            onShortClick()
        }
    }
}
