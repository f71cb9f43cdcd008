package io.legado.app.ui.widget.dialog

import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.BookSource
import io.legado.app.help.book.BookImageStorageProviders
import io.legado.app.help.book.isLocal
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.image.ImageBitmapLoader
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The bytes of the image [src] of a book's chapter: from a data: URL, the local book's file or the web
 * (with the source's headers). With [useCache] the stored copy is read first and a fetched one is stored.
 */
internal suspend fun loadPhotoBytes(
    src: String, book: Book, bookSource: BookSource?, chapter: BookChapter, useCache: Boolean,
): ByteArray? {
    val stored = File(BookImageStorageProviders.get().getImagePath(book, chapter, src))
    if (useCache && stored.isFile) return withContext(ioDispatcher) { runCatching { stored.readBytes() }.getOrNull() }
    return ImageBitmapLoader().loadBytes(src, book, bookSource)?.also { bytes ->
        if (useCache && !book.isLocal) runCatching { BookImageStorageProviders.get().saveImage(book, chapter, src, bytes) }
    }
}
