/*
 * Picks the two representative lyric colors from an image on the Default dispatcher, off the
 * calling thread.
 */
package io.legado.app.ui.book.audio

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadLrcColors(image: ImageBitmap): Pair<Color, Color> =
    withContext(Dispatchers.Default) { representativeLrcColors(image) }
