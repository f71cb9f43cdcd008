/*
 * Images of chapter texts: read from a local book's file or fetched over HTTP, decoded once and
 * kept in a small cache for layout (sizes) and drawing.
 */
package io.legado.app.ui.book.read.page

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import io.legado.app.data.entities.Book
import io.legado.app.help.book.isLocal
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.http.OkHttpClientProviders
import io.legado.app.help.http.newCallResponseBody
import io.legado.app.model.fileBook.FileBook
import io.legado.app.ui.book.read.page.provider.ImageResolver
import io.legado.app.ui.book.read.page.provider.ImageSize
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image
import java.util.Base64

/**
 * All callers share this one cache, and every read or write of it holds the cache's own lock.
 */
object ReaderImages {
    /**
     * The third argument (true) orders entries by access, so a read moves an entry to the end.
     * removeEldestEntry then drops the least recently used entry once there are more than 32. Null
     * values are stored too, so an image that failed stays missing until remove is called.
     */
    private val cache = object : LinkedHashMap<String, ImageBitmap?>(32, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap?>) = size > 32
    }

    suspend fun load(book: Book, src: String): ImageBitmap? {
        // The newline between bookUrl and src keeps the same image path in two books under
        // separate keys.
        val key = book.bookUrl + "\n" + src
        // containsKey is used rather than a null check, so a stored failure (null) returns at once
        // without a new read.
        synchronized(cache) { if (cache.containsKey(key)) return cache[key] }
        val image = withContext(ioDispatcher) {
            // Any exception from reading, fetching or decoding turns into a null image.
            runCatching { bytes(book, src)?.let { Image.makeFromEncoded(it).toComposeImageBitmap() } }.getOrNull()
        }
        synchronized(cache) { cache[key] = image }
        return image
    }

    /** Drops the image so the next [load] reads it anew. */
    fun remove(book: Book, src: String) {
        synchronized(cache) { cache.remove(book.bookUrl + "\n" + src) }
    }

    /**
     * A data URI decodes the text after "base64,". A local book reads non-http sources from its
     * file. Other sources are fetched with the part from ",{" on cut off, so "a.jpg,{...}" fetches
     * "a.jpg".
     */
    private suspend fun bytes(book: Book, src: String): ByteArray? = when {
        src.startsWith("data:") -> Base64.getDecoder().decode(src.substringAfter("base64,"))
        book.isLocal && !src.startsWith("http") -> FileBook.getImage(book, src)?.use { it.readBytes() }
        else -> OkHttpClientProviders.get().okHttpClient.newCallResponseBody { url(src.substringBefore(",{")) }.bytes()
    }

    /**
     * Layout gets sizes by loading the whole image, and that also fills the cache for drawing.
     */
    fun resolver(book: Book) = object : ImageResolver {
        override suspend fun getImageSize(src: String) = load(book, src)?.let { ImageSize(it.width, it.height) }
    }
}
