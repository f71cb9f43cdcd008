/*
 * Turns a MangaModel into raw image bytes for Coil. The Factory pairs each model with the
 * request's file system. fetch passes the model's url, book and source, plus ioDispatcher, to
 * MangaImageBytesLoader, then wraps the bytes in an in-memory buffer for the decoder.
 */
package io.legado.app.help.image

import coil3.ImageLoader
import coil3.decode.DataSource
import coil3.decode.ImageSource
import coil3.fetch.FetchResult
import coil3.fetch.Fetcher
import coil3.fetch.SourceFetchResult
import coil3.request.Options

import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.model.manga.MangaModel

import okio.Buffer
import okio.FileSystem

class MangaModelFetcher(
    private val model: MangaModel,
    private val fileSystem: FileSystem
) : Fetcher {

    override suspend fun fetch(): FetchResult? {
        // When the loader returns null, fetch returns null without building any source.
        val bytes = MangaImageBytesLoader.load(
            model.url,
            model.book,
            model.bookSource,
            ioDispatcher
        ) ?: return null
        // No MIME type is given, so the decoder has to work out the format from the bytes alone.
        return SourceFetchResult(
            source = ImageSource(Buffer().write(bytes), fileSystem),
            mimeType = null,
            dataSource = DataSource.NETWORK
        )
    }

    class Factory : Fetcher.Factory<MangaModel> {
        override fun create(
            data: MangaModel,
            options: Options,
            imageLoader: ImageLoader
        ): Fetcher {
            return MangaModelFetcher(data, options.fileSystem)
        }
    }
}
