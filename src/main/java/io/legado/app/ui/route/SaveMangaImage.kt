/*
 * Saves one manga image through the screen model's platform renderer, using the current book and
 * source, and reports the outcome with a toast.
 */
package io.legado.app.ui.route

import io.legado.app.constant.AppLog
import io.legado.app.help.toast.Toasters
import io.legado.app.ui.book.manga.MangaReaderScreenModel

/**
 * 保存漫画图片。
 */
internal suspend fun saveMangaImage(
    screenModel: MangaReaderScreenModel,
    url: String,
) {
    // Any thrown error is logged and shown as a failure toast instead of propagating to the
    // caller.
    runCatching {
        when (screenModel.platformRenderer?.saveImage(
            url,
            screenModel.currentBook,
            screenModel.currentSource,
        )) {
            true -> Toasters.get().toast("保存成功")
            false -> Toasters.get().toast("保存失败")
            // A missing renderer makes the call yield null, so no toast is shown.
            null -> Unit
        }
    }.onFailure { error ->
        AppLog.put("保存图片出错\n${error.message}", error)
        Toasters.get().toast("保存失败")
    }
}
