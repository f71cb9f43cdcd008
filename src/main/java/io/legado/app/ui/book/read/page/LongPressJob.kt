/*
 * Long-press timer: after 600 ms it flags the press and reports where it began, through refs it
 * shares with the caller.
 */
package io.legado.app.ui.book.read.page

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

private suspend fun longPressJob(
    longPressed: Ref.BooleanRef,
    startX: Ref.FloatRef,
    startY: Ref.FloatRef,
    latestOnPageLongPress: androidx.compose.runtime.State<(Float, Float) -> Unit>
) {
    // Cancelling the job during this delay skips both later steps, so longPressed stays unchanged
    // and no callback runs.
    delay(600)
    longPressed.element = true
    latestOnPageLongPress.value(startX.element, startY.element)
}
