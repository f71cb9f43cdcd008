/*
 * Shows a book's cover as a blurred, darkened background that can fade out towards the bottom. The
 * load waits until the container has been measured, then fetches a small bitmap sized from that
 * measurement. The result is kept in state, drawn beneath the blur, and also passed to an optional
 * callback taken from the composition. No load runs in E-Ink mode, when the cover URL is blank, or
 * when no loader is available.
 */
package io.legado.app.ui.book.info

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import io.legado.app.data.entities.Book
import io.legado.app.help.image.BookImageLoaders

/** Blurred cover background, loaded through [BookImageLoaders]. */
@Composable
fun SharedBlurCoverBgCoil(
    book: Book?,
    coverTick: Int,
    inBookshelf: Boolean,
    isEInkMode: Boolean,
    modifier: Modifier,
    land: Boolean = false,
) {
    val coverUrl = book?.displayCover
    val coverLoader = remember { BookImageLoaders.getOrNull() }
    // Keyed on the URL, so a new cover URL resets the bitmap to null and the previous cover
    // disappears until the new one loads.
    var coverBitmap by remember(coverUrl) { mutableStateOf<ImageBitmap?>(null) }
    val onCoverLoaded = LocalCoverLoaded.current
    var sizePx by remember { mutableStateOf(IntSize(0, 0)) }
    // A change in any key cancels the running load and starts a new one, so bumping coverTick
    // reloads even the same URL.
    LaunchedEffect(coverUrl, coverTick, coverLoader, isEInkMode, sizePx) {
        if (isEInkMode) return@LaunchedEffect
        val url = coverUrl.takeUnless { it.isNullOrBlank() } ?: return@LaunchedEffect

        val loader = coverLoader ?: return@LaunchedEffect
        // The first composition runs before onSizeChanged has reported a size; the effect restarts
        // once sizePx changes.
        if (sizePx == IntSize.Zero) return@LaunchedEffect
        // Load at 1/8 of the container size.
        val wPx = (sizePx.width / 8).coerceAtLeast(1)
        // For example, a 1080×600 container loads at 135×75, and a container 5 px tall gets 1
        // rather than 0.
        val hPx = (sizePx.height / 8).coerceAtLeast(1)


        val img =
            loader.loadImageOrNull(url, book?.origin, wPx, hPx) ?: return@LaunchedEffect

        coverBitmap = img
        // Only a successful load reaches here, so the callback never receives null.
        onCoverLoaded?.invoke(img)
    }

    // The measured size feeds sizePx, which is a key of the load effect above.
    Box(modifier = modifier.onSizeChanged { sizePx = it }, contentAlignment = Alignment.TopStart) {
        // Nothing is drawn until a bitmap has loaded.
        coverBitmap?.let { bmp ->
            Image(
                bitmap = bmp,
                contentDescription = null,
                modifier =
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                        .drawWithContent {
                            drawContent()
                            drawRect(color = Color(0x32000000))
                            // The offscreen layer makes the DstIn gradient mask only the cover's
                            // pixels, not whatever lies behind this box.
                            if (!land) {
                                // Fade the cover out towards the bottom.
                                drawRect(
                                    brush =
                                        Brush.verticalGradient(
                                            0f to Color.Black,
                                            0.3f to Color.Black,
                                            0.48f to Color(0xD2000000),
                                            0.63f to Color(0xA5000000),
                                            0.77f to Color(0x6E000000),
                                            0.9f to Color(0x1E000000),
                                            1f to Color.Transparent,
                                        ),
                                    blendMode = BlendMode.DstIn,
                                )
                            }
                        }
                        .blur(24.dp),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
