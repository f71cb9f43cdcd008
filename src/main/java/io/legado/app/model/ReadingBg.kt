/*
 * Reading background images: a picked picture is baked once into a copy no wider than a screen,
 * which the reader and the style previews then load instead of the original.
 */
package io.legado.app.model

import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface
import java.io.File

private const val MAX_WIDTH = 2560

private fun bakedPath(src: String) = "$src.baked.jpg"

/** Writes the baked copy of the image at [path] when it is wider than a screen. */
fun bakeReadingBgImage(path: String) {
    Image.makeFromEncoded(File(path).readBytes()).use { image ->
        if (image.width <= MAX_WIDTH) {
            File(bakedPath(path)).delete()
            return
        }
        val h = image.height * MAX_WIDTH / image.width
        Surface.makeRasterN32Premul(MAX_WIDTH, h).use { surface ->
            surface.canvas.drawImageRect(image, Rect.makeWH(MAX_WIDTH.toFloat(), h.toFloat()))
            val data = surface.makeImageSnapshot().use { it.encodeToData(EncodedImageFormat.JPEG, 90) } ?: return
            data.use { File(bakedPath(path)).writeBytes(it.bytes) }
        }
    }
}

/** The baked copy of [src] when there is one, else [src]. */
fun resolveBakedReadingBgSource(src: String): String = bakedPath(src).takeIf { File(it).isFile } ?: src
