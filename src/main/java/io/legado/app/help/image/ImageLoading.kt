/*
 * Image bytes and bitmaps for the readers and covers: from a local file, a data: URL, a local book's
 * file or the web (through the book source's headers), decoded with Skia, static or animated.
 */
package io.legado.app.help.image

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookSource
import io.legado.app.help.book.isLocal
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.model.analyzeRule.AnalyzeUrlCore
import io.legado.app.model.fileBook.FileBook
import io.legado.app.ui.book.read.page.provider.ImageSize
import io.legado.app.utils.ProviderRegistry
import io.legado.app.utils.readAllAndClose
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface
import java.io.File
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

sealed interface DecodedImageResult {
    class Static(val bitmap: ImageBitmap) : DecodedImageResult
    class Animated(val frames: AnimatedFrames) : DecodedImageResult
}

/** A still image, or every frame of an animated one (GIF, WebP); null when the bytes are no image. */
fun decodeImageAuto(bytes: ByteArray): DecodedImageResult? = runCatching {
    val frames = decodeAnimatedFrames(bytes)
    if (frames.frameCount > 1) DecodedImageResult.Animated(frames) else DecodedImageResult.Static(frames.frames.single())
}.getOrNull()

fun decodeAnimatedFrames(bytes: ByteArray): AnimatedFrames {
    val codec = Codec.makeFromData(Data.makeFromBytes(bytes))
    if (codec.frameCount <= 1) return AnimatedFrames(listOf(Image.makeFromEncoded(bytes).toComposeImageBitmap()), IntArray(1), 0)
    // each frame is drawn over the one before it in the same bitmap
    val work = Bitmap().apply { allocPixels(codec.imageInfo) }
    val frames = (0 until codec.frameCount).map { i ->
        if (i == 0) codec.readPixels(work, 0) else codec.readPixels(work, i, i - 1)
        Image.makeFromBitmap(work).toComposeImageBitmap()
    }
    return AnimatedFrames(frames, IntArray(frames.size) { codec.getFrameInfo(it).duration }, codec.repetitionCount)
}

/** Loads images of any kind the readers meet; [loadBitmap] keeps a few recent results. */
class ImageBitmapLoader {
    suspend fun loadBytes(path: String, book: Book?, source: BookSource?): ByteArray? = withContext(ioDispatcher) {
        runCatching {
            when {
                path.startsWith("data:") -> Base64.getMimeDecoder().decode(path.substringAfter(","))
                path.startsWith("http://", true) || path.startsWith("https://", true) ->
                    AnalyzeUrlCore(path, source = source, ruleData = book).getByteArrayAwait()
                book != null && book.isLocal && !File(path).isFile -> FileBook.getImage(book, path)?.readAllAndClose()
                else -> File(path.removePrefix("file://")).takeIf { it.isFile }?.readBytes()
            }
        }.getOrNull()
    }

    /** Scaled to [width]×[height] when both are given, unless [original]. */
    suspend fun loadBitmap(
        src: String, book: Book?, source: BookSource?, original: Boolean = false,
        useCache: Boolean = true, width: Int = 0, height: Int = 0,
    ): ImageBitmap? {
        val scale = !original && width > 0 && height > 0
        val key = if (scale) "$src#${width}x$height" else src
        if (useCache) synchronized(cache) { cache[key] }?.let { return it }
        val bytes = loadBytes(src, book, source) ?: return null
        return withContext(ioDispatcher) {
            runCatching {
                val image = Image.makeFromEncoded(bytes)
                if (!scale) image.toComposeImageBitmap()
                else Surface.makeRasterN32Premul(width, height).run {
                    canvas.drawImageRect(image, Rect.makeWH(width.toFloat(), height.toFloat()))
                    makeImageSnapshot().toComposeImageBitmap()
                }
            }.getOrNull()
        }?.also { if (useCache) synchronized(cache) { cache[key] = it } }
    }

    private companion object {
        val cache = object : LinkedHashMap<String, ImageBitmap>(16, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?) = size > 24
        }
    }
}

/** Covers by URL, with the headers of the book's source ([origin]). */
class BookImageLoader {
    suspend fun loadImageOrNull(url: String, origin: String?, width: Int, height: Int): ImageBitmap? {
        val source = origin?.let { runCatching { AppDbProviders.get().bookSourceDao.getBookSource(it) }.getOrNull() }
        return ImageBitmapLoader().loadBitmap(url, null, source, width = width, height = height)
    }
}

object BookImageLoaders : ProviderRegistry<BookImageLoader>({ BookImageLoader() })

object MangaImageBytesLoader {
    suspend fun load(url: String, book: Book?, source: BookSource?, dispatcher: CoroutineDispatcher): ByteArray? =
        withContext(dispatcher) { ImageBitmapLoader().loadBytes(url, book, source) }
}

/** Image sizes for the text layout, read through the loader of the book opened last. */
object ReaderImageCache {
    @Volatile private var bookUrl: String? = null
    @Volatile private var loader: (suspend (String) -> ByteArray?)? = null
    private val sizes = ConcurrentHashMap<String, ImageSize>()

    fun bind(bookUrl: String, load: suspend (String) -> ByteArray?) {
        if (this.bookUrl != bookUrl) sizes.clear()
        this.bookUrl = bookUrl
        loader = load
    }

    suspend fun sizeOf(src: String): ImageSize? = sizes[src] ?: loader?.invoke(src)?.let { bytes ->
        runCatching { Image.makeFromEncoded(bytes).use { ImageSize(it.width, it.height) } }.getOrNull()
    }?.also { sizes[src] = it }

    fun clear() = sizes.clear()
}
