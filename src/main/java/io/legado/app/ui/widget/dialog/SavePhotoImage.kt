/*
 * Saves a photo by loading its bytes for the book, source and chapter, then writing them through
 * the platform file service under a name derived from src and the bytes.
 */
package io.legado.app.ui.widget.dialog

import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.BookSource
import io.legado.app.help.toast.Toasters
import io.legado.app.ui.root.PlatformServiceProviders
import io.legado.app.ui.root.imageSaveFileName

internal suspend fun savePhotoImage(
    src: String,
    book: Book,
    bookSource: BookSource?,
    chapter: BookChapter,
) {
    // Missing bytes show a failure toast and return before anything is written.
    val bytes = loadPhotoBytes(src, book, bookSource, chapter, true) ?: run {
        Toasters.get().toast("保存图片失败"); return
    }
    when (PlatformServiceProviders.get().files
        .saveImageRememberingDir(imageSaveFileName(src, bytes), bytes)) {
        true -> Toasters.get().toast("保存成功")
        false -> Toasters.get().toast("保存图片失败")
        // A null result ends without any toast.
        null -> Unit
    }
}
