/*
 * Draws one manga page loaded through Coil (MangaModelFetcher and MangaPageDecoder), still or
 * animated, under the reader's colour filter; and saves a page's image to a file the user picks.
 */
package io.legado.app.ui.book.manga

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import coil3.ImageLoader
import coil3.PlatformContext
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookSource
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.image.DecodedImageResult
import io.legado.app.help.image.MangaImageBytesLoader
import io.legado.app.help.image.MangaModelFetcher
import io.legado.app.help.image.MangaPageDecoder
import io.legado.app.help.image.loadMangaPage
import io.legado.app.help.image.peekMangaPage
import io.legado.app.ui.root.PlatformServiceProviders
import kotlinx.coroutines.delay

/**
 * Built on first use with the manga fetcher and decoder added to its components. The same loader
 * serves every page.
 */
val mangaImageLoader: ImageLoader by lazy {
    ImageLoader.Builder(PlatformContext.INSTANCE).components {
        add(MangaModelFetcher.Factory())
        add(MangaPageDecoder.Factory())
    }.build()
}

/**
 * AnimationEnd is reported each time an animated page wraps from its last frame back to the first.
 */
enum class MangaImageState { Loading, Success, Error, AnimationEnd }

/** The colour filter's tint and brightness (and grey) as one colour matrix. */
fun mangaColorFilter(c: MangaColorFilterConfig, gray: Boolean): ColorFilter? {
    // With no tint alpha, no brightness change and no grey, no filter is applied at all.
    if (c.a == 0 && c.l == 0 && !gray) return null
    // The grey comes first and the tint scaling below applies on top of it.
    val m = ColorMatrix().apply { if (gray) setToSaturation(0f) }
    // Worked example: a = 51 gives keep = 0.8, so each colour channel keeps 80%. With r = 200 the
    // red offset is 200 * 51 / 255 = 40, plus a shift of 25.5 when l = 10.
    val keep = 1 - c.a / 255f
    val shift = c.l * 2.55f
    val tint = floatArrayOf(c.r * c.a / 255f, c.g * c.a / 255f, c.b * c.a / 255f)
    // Only the three colour rows change, so the alpha row stays as it is.
    for (row in 0..2) {
        for (col in 0..3) m[row, col] = m[row, col] * keep
        m[row, 4] = tint[row] + shift
    }
    return ColorFilter.colorMatrix(m)
}

object MangaPageRenderer {
    @Composable
    fun Image(
        url: String, modifier: Modifier, horizontal: Boolean, currentBook: Book?, source: BookSource?,
        colorFilterConfig: MangaColorFilterConfig, grayEnabled: Boolean, onLoadState: (MangaImageState) -> Unit,
        retryTick: Int, onProgress: (Float) -> Unit,
    ) {
        // Starts from the cached page, if any, so a cached page draws on first composition. A new
        // url or retryTick restarts the producer.
        val decoded by produceState(mangaImageLoader.peekMangaPage(url, source), url, retryTick) {
            value = mangaImageLoader.peekMangaPage(url, source)
            // A cached page without a retry is reported as loaded and nothing is fetched.
            if (value != null && retryTick == 0) return@produceState onLoadState(MangaImageState.Success)
            onLoadState(MangaImageState.Loading)
            onProgress(0f)
            // Any retry passes true as the last argument. A null result is reported as Error.
            value = mangaImageLoader.loadMangaPage(PlatformContext.INSTANCE, url, currentBook, source, retryTick > 0)
            onProgress(1f)
            onLoadState(if (value == null) MangaImageState.Error else MangaImageState.Success)
        }
        val bitmap: ImageBitmap = when (val d = decoded) {
            is DecodedImageResult.Static -> d.bitmap
            is DecodedImageResult.Animated -> {
                // The frame index restarts at 0 whenever a new decoded result arrives.
                val frame = remember(d) { mutableIntStateOf(0) }
                LaunchedEffect(d) {
                    val f = d.frames
                    while (true) {
                        // Each frame shows for its own duration, but for at least 20 ms; a 0 ms
                        // frame lasts 20 ms.
                        delay(f.durationsMs[frame.intValue].toLong().coerceAtLeast(20))
                        // Reports the end just before wrapping from the last frame to frame 0. The
                        // loop then keeps playing until the effect leaves.
                        if (frame.intValue + 1 >= f.frameCount) onLoadState(MangaImageState.AnimationEnd)
                        frame.intValue = (frame.intValue + 1) % f.frameCount
                    }
                }
                d.frames.frames[frame.intValue]
            }
            // Nothing is drawn until a page is decoded.
            null -> return
        }
        val filter = remember(colorFilterConfig, grayEnabled) { mangaColorFilter(colorFilterConfig, grayEnabled) }
        // A vertical list sizes each page from its width-to-height ratio, with the height clamped
        // to at least 1. An 800×1200 page gets ratio 0.667.
        val sized = if (horizontal) modifier.fillMaxSize() else modifier.fillMaxWidth().aspectRatio(bitmap.width / bitmap.height.coerceAtLeast(1).toFloat())
        Image(bitmap, null, sized, contentScale = ContentScale.Fit, colorFilter = filter)
    }

    /** True saved, false failed, null when the user cancelled. */
    suspend fun saveImage(url: String, book: Book?, src: BookSource?): Boolean? {
        // Returns false when no bytes could be loaded.
        val bytes = MangaImageBytesLoader.load(url, book, src, ioDispatcher) ?: return false
        // Uses the last path segment without the query, so "…/a/p01.jpg?t=1" gives "p01.jpg". A
        // data: URL or a blank segment gives "manga.png".
        val name = url.substringBefore('?').substringAfterLast('/').takeIf { it.isNotBlank() && !url.startsWith("data:") } ?: "manga.png"
        return PlatformServiceProviders.get().files.saveImageRememberingDir(name, bytes)
    }
}
