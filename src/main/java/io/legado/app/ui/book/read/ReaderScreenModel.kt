/*
 * Holds reader-wide state: an auto-page flag that Compose can observe, a one-shot TTS for
 * selections, and an image refresh. The refresh deletes the stored image, empties the image cache
 * and asks for the content to reload.
 */
package io.legado.app.ui.book.read

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.help.book.BookImageStorageProviders
import io.legado.app.help.image.ReaderImageCache
import io.legado.app.help.storage.BackupFileOps
import io.legado.app.help.tts.OneShotTts

var readerAutoPageActive by mutableStateOf<Boolean>(false)

private val selectionTts = OneShotTts()

/** Deletes the stored image for [src], clears the image cache and reloads the content. */
fun refreshReaderImage(book: Book?, chapter: BookChapter?, src: String) {
    book?.let { b ->
        chapter?.let { c ->
            BookImageStorageProviders.get().getImagePath(b, c, src)?.let { path -> BackupFileOps.delete(path) }
        }
    }
    // This runs even when the book, chapter or image path is null, so the cache is always cleared
    // and the reload always requested.
    ReaderImageCache.clear()
    ReadBookEvents.postConfig(ReadConfigChange.LOAD_CONTENT)
}
