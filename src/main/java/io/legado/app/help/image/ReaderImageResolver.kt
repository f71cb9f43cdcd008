/*
 * Supplies image bytes to a shared image cache so the reader can measure image sizes. Construction
 * binds loadBytes under this book's URL, and getImageSize then only queries that cache. Local
 * books read from the book file. Remote books try the chapter image store, then download through
 * the book source and save the result. Every failure yields null.
 */
package io.legado.app.help.image

import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.BookSource
import io.legado.app.help.book.BookImageStorageProviders
import io.legado.app.help.book.isLocal
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.model.analyzeRule.AnalyzeUrlCore
import io.legado.app.model.fileBook.FileBook
import io.legado.app.ui.book.read.page.provider.ImageResolver
import io.legado.app.ui.book.read.page.provider.ImageSize
import io.legado.app.utils.readAllAndClose
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

/**
 * 阅读侧图片解析器：为 [ReaderImageCache] 的尺寸测量路径提供图片字节。
 *
 * - 决策顺序：本地书 → FileBook 读取；远程书 → 章节图片缓存 → 网络，
 *   下载成功后写入章节图片缓存。
 * - 所有 IO 失败都被抓住并返回 null。
 */
class ReaderImageResolver(
    private val book: Book,
    private val chapter: BookChapter,
    private val bookSource: BookSource?
) : ImageResolver {
    init {
        // The lambda captures this instance, so bytes load with its chapter and source.
        ReaderImageCache.bind(book.bookUrl) { src -> loadBytes(src) }
    }

    override suspend fun getImageSize(src: String): ImageSize? {
        return ReaderImageCache.sizeOf(src)
    }

    private suspend fun loadBytes(src: String): ByteArray? = withContext(ioDispatcher) {
        // Blank sources return null before any IO or network call.
        if (src.isBlank()) return@withContext null
        // 本地书：直接从书籍文件读取图片
        if (book.isLocal) {
            return@withContext runCatching {
                FileBook.getImage(book, src)?.readAllAndClose()
            }.getOrNull()
        }
        // A failing provider lookup counts as no storage, so loading falls through to the network.
        val storage = runCatching { BookImageStorageProviders.get() }.getOrNull()
        // 优先命中章节图片缓存，后续重新打开页面时不必再次走网络。
        if (storage != null) {
            val cachePath = runCatching {
                storage.getImagePath(book, chapter, src)
            }.getOrNull()
            if (cachePath != null) {
                // A null read from the cached path counts as a miss and leads to a download.
                ImageBitmapLoader().loadBytes(cachePath, book, bookSource)?.let { return@withContext it }
            }
        }
        // 缓存 miss 时回源下载，并顺手写入章节图片缓存。
        val bytes = runCatching {
            AnalyzeUrlCore(
                src, source = bookSource, coroutineContext = currentCoroutineContext()
            ).getByteArrayAwait()
        }.getOrNull() ?: return@withContext null
        if (storage != null) {
            // Save errors are swallowed, and the downloaded bytes are still returned.
            runCatching {
                storage.saveImage(book, chapter, src, bytes)
            }
        }
        bytes
    }
}
