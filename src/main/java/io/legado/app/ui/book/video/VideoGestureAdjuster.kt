/*
 * Maps a vertical drag to a value clamped to 0..max. onGestureStart must run first to record the
 * anchor and starting value. Each onGestureMove then scales the upward travel by height.
 */
package io.legado.app.ui.book.video

import kotlin.ranges.coerceIn

internal class VideoGestureAdjuster(
    private val max: Float = 1f
) {
    private var startY = 0f
    private var currentValue = 0f

    fun onGestureStart(startY: Float, readCurrent: () -> Float?) {
        this.startY = startY
        this.currentValue = (readCurrent() ?: 0f).coerceIn(0f, max)
    }

    fun onGestureMove(y: Float, height: Float, step: Float = 0f): Float {
        var value = currentValue + (startY - y) / height * max
        if (step > 0f) {
            // For example, step 0.1 turns 0.37 into 0.3, because toInt truncates toward zero.
            value = (value / step).toInt() * step
        }
        value = value.coerceIn(0f, max)
        // Re-anchor at the bounds so reversing direction responds immediately
        if (value == 0f || value == max) {
            startY = y
            currentValue = value
        }
        return value
    }
}
