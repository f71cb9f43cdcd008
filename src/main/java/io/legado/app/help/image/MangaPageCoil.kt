/*
 * Builds and runs Coil requests for paged-manga pages. Every load goes through mangaPageRequest,
 * so loads, preloads and peekMangaPage all use the same memory-cache key. The mangaPageExtra flag
 * on those requests is what routes the bytes to MangaPageDecoder.
 */
package io.legado.app.help.image

import coil3.Extras
import coil3.ImageLoader
import coil3.PlatformContext
import coil3.memory.MemoryCache
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.size.Size

import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookSource
import io.legado.app.model.manga.MangaModel

/** [ImageRequest] extra key set on every paged-manga request. The [MangaPageDecoder]
 *  factory acts on this so it decodes only paged-manga loads. */
internal val mangaPageExtra = Extras.Key(default = false)

/** The key a paged-manga page is cached under. Namespaced by source URL so the same page
 *  URL from different sources gets separate memory-cache entries. */
fun mangaPageCacheKey(url: String, source: BookSource?): String =
    source?.bookSourceUrl?.takeIf { it.isNotEmpty() }?.let { "$url\u0000$it" } ?: url

/**
 * The cache key is built from the page URL and the source. For url "p.jpg" and source URL "s", the
 * key is "p.jpg", a NUL character, then "s". With a null source or an empty source URL, the key is
 * just "p.jpg". Size.ORIGINAL requests the page at full resolution.
 */
private fun mangaPageRequest(
    context: PlatformContext,
    url: String,
    book: Book?,
    source: BookSource?
): ImageRequest.Builder =
    ImageRequest.Builder(context)
        .data(MangaModel(url, book, source))
        .memoryCacheKey(mangaPageCacheKey(url, source))
        .size(Size.ORIGINAL)
        .apply { extras.set(mangaPageExtra, true) }

/**
 * Synchronous read of a decoded page from [mangaPageRequest]'s memory cache, or null on a
 * miss.
 */
fun ImageLoader.peekMangaPage(url: String, source: BookSource?): DecodedImageResult? =
    memoryCache?.get(MemoryCache.Key(mangaPageCacheKey(url, source)))?.image.let {
        (it as? MangaPageImage)?.decoded
    }

/**
 * Loads one page and returns the decoder's result (static or animated). When
 * [skipMemoryCache] is true the decoded page is still written to the memory cache but is
 * not read back from it. A failed load returns null.
 */
suspend fun ImageLoader.loadMangaPage(
    context: PlatformContext,
    url: String,
    book: Book?,
    source: BookSource?,
    skipMemoryCache: Boolean
): DecodedImageResult? {
    // When skipMemoryCache is true, WRITE_ONLY forces a fresh fetch and decode. The result is
    // still stored, so later peeks can hit it.
    val request = mangaPageRequest(context, url, book, source)
        .memoryCachePolicy(if (skipMemoryCache) CachePolicy.WRITE_ONLY else CachePolicy.ENABLED)
        .build()
    // A failed load gives a non-success result, so the cast yields null. A success whose image is
    // not a MangaPageImage also yields null.
    val result = execute(request) as? SuccessResult
    return (result?.image as? MangaPageImage)?.decoded
}

/**
 * Warms one page into the memory cache without drawing it.
 */
suspend fun ImageLoader.preloadMangaPage(
    context: PlatformContext,
    url: String,
    book: Book?,
    source: BookSource?
) {
    // With WRITE_ONLY, the preload fetches and decodes even if the page is already cached. The
    // result itself is discarded; only the cache write matters.
    val request = mangaPageRequest(context, url, book, source)
        .memoryCachePolicy(CachePolicy.WRITE_ONLY)
        .build()
    execute(request)
}
