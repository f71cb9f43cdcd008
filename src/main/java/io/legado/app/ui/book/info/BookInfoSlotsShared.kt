/*
 * What the book info slots draw: the bare cover background where no image loader blurs the cover,
 * an image of the intro, and the callback that hears of each blurred cover loaded.
 */
package io.legado.app.ui.book.info

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import io.legado.app.data.entities.Book
import io.legado.app.help.image.ImageBitmapLoader

/** Hears of each cover the blurred background loads; none unless provided. */
val LocalCoverLoaded = staticCompositionLocalOf<((ImageBitmap) -> Unit)?> { null }

@Composable
fun SharedBlurCoverBgPlaceholder(@Suppress("UNUSED_PARAMETER") book: Book?, modifier: Modifier) = Box(modifier)

@Composable
fun SharedIntroImage(src: String, onClick: () -> Unit) {
    val image by produceState<ImageBitmap?>(null, src) { value = ImageBitmapLoader().loadBitmap(src, null, null) }
    image?.let { Image(it, null, Modifier.fillMaxWidth().clickable(onClick = onClick), contentScale = ContentScale.FillWidth) }
}
