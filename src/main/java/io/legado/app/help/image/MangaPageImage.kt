/*
 * Holds a decoded manga page in a form Coil's memory cache can store. Width and height come from
 * the first frame, or are -1 when an animation has no frames. size estimates pixel memory so that
 * the cache budget counts it.
 */
package io.legado.app.help.image

import androidx.compose.ui.graphics.ImageBitmap

import coil3.Image

import org.jetbrains.skia.Canvas

/**
 * Coil [Image] backed by a [DecodedImageResult] (static or animated).
 *
 * [draw] is a no-op; callers render [decoded] directly. [size] reports raw frame memory
 * (`4·frameCount·w·h`) so the memory-cache size budget roughly tracks pixel memory.
 */
class MangaPageImage(val decoded: DecodedImageResult) : Image {
    private val firstFrame: ImageBitmap? = when (decoded) {
        is DecodedImageResult.Static -> decoded.bitmap
        is DecodedImageResult.Animated -> decoded.frames.frames.firstOrNull()
    }
    private val frameCount: Int = when (decoded) {
        is DecodedImageResult.Static -> 1
        is DecodedImageResult.Animated -> decoded.frames.frameCount
    }

    override val width: Int get() = firstFrame?.width ?: -1
    override val height: Int get() = firstFrame?.height ?: -1
    override val shareable: Boolean get() = true
    /**
     * Starting from 4L keeps the product in Long. For example, 10 frames of 100×200 give
     * 4·10·100·200 = 800,000 bytes.
     */
    override val size: Long get() =
        4L * frameCount * (firstFrame?.width ?: 0) * (firstFrame?.height ?: 0)

    // Drawing is left to the caller, which renders the decoded result itself.
    override fun draw(canvas: Canvas) {
    }
}
