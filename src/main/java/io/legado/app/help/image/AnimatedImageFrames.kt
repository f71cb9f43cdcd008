/*
 * Decodes raw image bytes off the main thread and returns a Compose bitmap that advances over
 * time. A result with at most one frame is returned as is. Otherwise a launched loop waits each
 * frame's duration, then updates an index state that recomposes with the next bitmap.
 */
package io.legado.app.help.image

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun rememberAnimatedImageBitmap(
    bytes: ByteArray?,
): ImageBitmap? {
    // Keyed on bytes, so new bytes restart decoding; null or empty bytes yield null.
    val animated by produceState<AnimatedFrames?>(null, bytes) {
        value = if (bytes != null && bytes.isNotEmpty()) {
            withContext(Dispatchers.Default) {
                decodeAnimatedFrames(bytes)
            }
        } else {
            null
        }
    }

    val currentAnimated = animated ?: return null
    if (currentAnimated.frameCount <= 1) {
        return currentAnimated.frames.firstOrNull()
    }

    // Keyed on the decoded result, so a new animation starts again from frame zero.
    val frameIndex = remember(currentAnimated) { mutableIntStateOf(0) }

    LaunchedEffect(currentAnimated) {
        var index = 0
        var loopCount = 0
        while (true) {
            // durationsMs needs an entry per frame; zero or negative durations become 1 ms.
            delay(currentAnimated.durationsMs[index].toLong().coerceAtLeast(1))
            index++
            if (index >= currentAnimated.frameCount) {
                index = 0
                loopCount++
                // A negative repetition count loops forever; otherwise stop on the last frame.
                if (currentAnimated.repetitionCount >= 0 &&
                    loopCount > currentAnimated.repetitionCount
                ) {
                    // Example: repetitionCount 0 stops after one pass, holding the last frame.
                    frameIndex.intValue = currentAnimated.frameCount - 1
                    break
                }
            }
            frameIndex.intValue = index
        }
    }

    return currentAnimated.frames.getOrNull(frameIndex.intValue)
        ?: currentAnimated.frames.firstOrNull()
}
