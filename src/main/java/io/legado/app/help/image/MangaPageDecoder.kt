/*
 * Reads the fetched page bytes in full, decodes them with decodeImageAuto and wraps the result in
 * a MangaPageImage for Coil's cache. For untagged requests the Factory returns null, so Coil picks
 * another decoder.
 */
package io.legado.app.help.image

import coil3.ImageLoader
import coil3.decode.DecodeResult
import coil3.decode.Decoder
import coil3.fetch.SourceFetchResult
import coil3.getExtra
import coil3.request.Options

/**
 * Decodes a paged-manga page through [decodeImageAuto] into a [DecodedImageResult], so
 * static and animated pages share one code path and one memory-cache entry. The factory
 * only steps in for loads tagged [mangaPageExtra].
 */
class MangaPageDecoder(private val result: SourceFetchResult) : Decoder {

    override suspend fun decode(): DecodeResult? {
        val bytes = result.source.use { it.source().readByteArray() }
        // Empty bytes, or bytes that decodeImageAuto cannot decode, end decoding with null.
        if (bytes.isEmpty()) return null
        val decoded = decodeImageAuto(bytes) ?: return null
        // isSampled is false because no downsampling to a requested size happens here.
        return DecodeResult(
            image = MangaPageImage(decoded),
            isSampled = false
        )
    }

    class Factory : Decoder.Factory {
        override fun create(
            result: SourceFetchResult,
            options: Options,
            imageLoader: ImageLoader
        ): Decoder? =
            if (options.getExtra(mangaPageExtra)) MangaPageDecoder(result) else null
    }
}
