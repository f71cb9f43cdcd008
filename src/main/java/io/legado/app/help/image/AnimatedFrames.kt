/*
 * Holds decoded animation frames with per-frame durations in milliseconds and a repetition count.
 */
package io.legado.app.help.image

import androidx.compose.ui.graphics.ImageBitmap

class AnimatedFrames(
    val frames: List<ImageBitmap>,
    val durationsMs: IntArray,
    val repetitionCount: Int,
) {
    val frameCount: Int
        get() = frames.size
}
