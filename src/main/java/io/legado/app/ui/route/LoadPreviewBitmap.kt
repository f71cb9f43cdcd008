/*
 * Resolves the background source, then loads it as a square bitmap slotPx wide and high. The
 * result may be null.
 */
package io.legado.app.ui.route

import androidx.compose.ui.graphics.ImageBitmap
import io.legado.app.help.image.ImageBitmapLoader
import io.legado.app.model.resolveBakedReadingBgSource

/**
 * 为指定预览格子加载对应样式的背景 Bitmap，背景源先经 [resolveBakedReadingBgSource] 解析。
 */
internal suspend fun loadPreviewBitmap(bgSource: String, slotPx: Int): ImageBitmap? {
    // A new loader is created for each call.
    return ImageBitmapLoader().loadBitmap(
        resolveBakedReadingBgSource(bgSource),
        null,
        null,
        width = slotPx,
        height = slotPx,
    )
}
