/*
 * Exports a book as EPUB: chapters are read (stored text, else a note) and converted concurrently,
 * added in order to the book's sections (volumes nest the chapters after them), then written as an
 * EPUB 2 zip with its cover, stored images, package file and table of contents.
 */
package io.legado.app.service

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.help.book.BookContent
import io.legado.app.help.book.BookHelpProviders
import io.legado.app.help.book.ContentProcessorProviders
import io.legado.app.help.config.AppConfigProviders
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.http.OkHttpClientProviders
import io.legado.app.help.http.newCallResponseBody
import io.legado.app.lib.epublib.domain.EpubBook
import io.legado.app.lib.epublib.domain.LazyResourceProvider
import io.legado.app.lib.epublib.domain.Resource
import io.legado.app.lib.epublib.domain.TOCReference
import io.legado.app.lib.epublib.epub.EpubWriterProcessor
import io.legado.app.utils.FlowBus
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.jvm.internal.Ref

/**
 * Side effects of the export (content processing, export events and progress) go through deps,
 * whose open methods a subclass can replace.
 */
class ExportBookEpubShared(val deps: Deps = Deps()) {
    /**
     * One converted chapter: its page resource, the image resources it refers to, and the chapter
     * it came from.
     */
    class ExportChapter(val title: String, val resource: Resource, val epubResources: List<Resource>, val chapter: BookChapter)

    /** What the export asks of the program: content processing and progress reports. */
    open class Deps {
        /**
         * Passes only the replace and Chinese-conversion flags on to the book's content processor.
         */
        open suspend fun processContent(
            book: Book, chapter: BookChapter, content: String, includeTitle: Boolean, useReplace: Boolean,
            chineseConvert: Boolean, reSegment: Boolean,
        ): BookContent = ContentProcessorProviders.get().get(book).getContent(book, chapter, content, useReplace, chineseConvert)

        /**
         * Emits the book URL on the exportBook bus with tryEmit, which does not suspend.
         */
        open fun postExportEvent(bookUrl: String) {
            FlowBus.with<String>("exportBook").tryEmit(bookUrl)
        }

        /**
         * Writes into the shared exportProgress map, keyed by book URL.
         */
        open fun setExportProgress(bookUrl: String, progress: Int) {
            exportProgress[bookUrl] = progress
        }
    }

    /**
     * Text used for a chapter that has no stored content.
     */
    fun missingChapterContent(book: Book, chapter: BookChapter) = "This chapter of ${book.name} was not downloaded."

    /** Points the chapter's images at copies inside the EPUB, for the images already stored. */
    fun fixPic(book: Book, content: String, chapter: BookChapter): Pair<String, List<Resource>> {
        // Each img src is mapped to its stored image path. A missing file removes the tag. A found
        // one is embedded and the tag is rewritten to a relative path: for example, file x.jpg
        // holding PNG data becomes Images/x.jpg.png, referenced as ../Images/x.jpg.png.
        val resources = ArrayList<Resource>()
        val text = Regex("""<img[^>]*src=["']([^"']+)["'][^>]*>""", RegexOption.IGNORE_CASE).replace(content) { m ->
            val file = File(BookHelpProviders.get().getImagePath(book, chapter, m.groupValues[1]))
            if (!file.isFile) return@replace ""
            val bytes = file.readBytes()
            val href = "Images/${file.name}.${imageExt(bytes)}"
            // Several tags that point at the same file share one resource.
            if (resources.none { it.href == href }) resources += Resource(bytes, href, "image/${imageExt(bytes)}")
            "<img src=\"../$href\"/>"
        }
        return text to resources
    }

    /** Writes [book] as an EPUB file at [path]. */
    suspend fun export(book: Book, path: String) = withContext(ioDispatcher) {
        // The progress entry starts at 0 and is removed in finally, so it exists only while an
        // export runs, even when the export fails.
        exportProgress[book.bookUrl] = 0
        try {
            val epubBook = EpubBook()
            val rules = AppDbProviders.get().replaceRuleDao.allEnabled()
            val useReplace = book.config.useReplaceRule ?: true
            // Limits concurrent chapter work to the configured thread count. A permit is released
            // in map after each result is awaited.
            val semaphore = Semaphore(AppConfigProviders.get().threadCount)
            // Deferred results are awaited in the order they were emitted, so chapters reach
            // IndexedChapterCollector in book order while their conversion runs in parallel.
            channelFlow<Deferred<ExportChapter>> {
                BookChapterFlow(book).emitChapters(ChapterAsyncCollector(semaphore, Ref.IntRef(), this, book, this@ExportBookEpubShared, useReplace, TEMPLATE, rules))
            }.map { it.await().also { semaphore.release() } }
                .collect(IndexedChapterCollector(this@ExportBookEpubShared, book, epubBook, Ref.ObjectRef<TOCReference?>()))
            // Null when the book has no cover or loading it fails, and the EPUB is then written
            // without one.
            val cover = loadCover(book)?.let { ByteArrayResourceProvider(it) }
            // The writer's progress callback only posts an export event for the book after each
            // zip entry.
            ExportFileHandle(FileOutputStream(path), path).outputStream.use { out ->
                write(book, epubBook, cover, out, DriveProgressCallback { _, _ -> deps.postExportEvent(book.bookUrl) })
            }
        } finally {
            exportProgress.remove(book.bookUrl)
            deps.postExportEvent(book.bookUrl)
        }
    }

    /**
     * A display cover that is an existing local file is read from disk, else it is downloaded. Any
     * exception gives null.
     */
    private suspend fun loadCover(book: Book): ByteArray? = runCatching {
        val url = book.displayCover?.takeIf { it.isNotBlank() } ?: return null
        if (File(url).isFile) File(url).readBytes()
        else OkHttpClientProviders.get().okHttpClient.newCallResponseBody { url(url) }.use { it.bytes() }
    }.getOrNull()

    /**
     * Builds the EPUB 2 package by hand. container.xml points to OEBPS/content.opf, which lists
     * the manifest and spine, and toc.ncx holds the nested table of contents.
     */
    private fun write(book: Book, epub: EpubBook, cover: LazyResourceProvider?, out: java.io.OutputStream, callback: EpubWriterProcessor.Callback) {
        // Escapes text for XML element content and for double-quoted attributes.
        fun x(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        // A name-based UUID of the book URL, so exporting the same book again gives the same
        // identifier.
        val id = "urn:uuid:" + UUID.nameUUIDFromBytes(book.bookUrl.toByteArray())
        val coverBytes = cover?.getResourceStream("Images/cover")?.use { it.readBytes() }
        val coverHref = coverBytes?.let { "Images/cover.${imageExt(it)}" }
        // Manifest ids are r0, r1 and so on by resource position. The spine refers to the same ids
        // through each resource's href.
        val ids = epub.resources.withIndex().associate { (i, r) -> r.href to "r$i" }
        var order = 0
        // Numbering is depth first: a navPoint takes the next number before its children do. For
        // example, volume 1, then its chapter 2, then the next volume 3, so playOrder follows
        // reading order.
        fun nav(refs: List<TOCReference>): String = refs.joinToString("") { t ->
            "<navPoint id=\"n${++order}\" playOrder=\"$order\"><navLabel><text>${x(t.title)}</text></navLabel><content src=\"${t.resource.href}\"/>${nav(t.children)}</navPoint>"
        }
        // A linked map keeps insertion order, so container.xml, content.opf and toc.ncx are
        // written first, then the cover, then every resource.
        val files = linkedMapOf(
            "META-INF/container.xml" to """<?xml version="1.0"?><container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""".toByteArray(),
            "OEBPS/content.opf" to ("""<?xml version="1.0" encoding="utf-8"?><package xmlns="http://www.idpf.org/2007/opf" version="2.0" unique-identifier="id">""" +
                """<metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:identifier id="id">$id</dc:identifier><dc:title>${x(book.name)}</dc:title>""" +
                """<dc:creator>${x(book.author)}</dc:creator><dc:language>zh</dc:language>${if (coverHref != null) "<meta name=\"cover\" content=\"cover\"/>" else ""}</metadata><manifest>""" +
                """<item id="ncx" href="toc.ncx" media-type="application/x-dtbncx+xml"/>""" +
                (coverHref?.let { "<item id=\"cover\" href=\"$it\" media-type=\"image/${it.substringAfterLast('.')}\"/>" } ?: "") +
                epub.resources.joinToString("") { "<item id=\"${ids[it.href]}\" href=\"${it.href}\" media-type=\"${it.mediaType}\"/>" } +
                """</manifest><spine toc="ncx">""" + epub.spine.joinToString("") { "<itemref idref=\"${ids[it.href]}\"/>" } + "</spine></package>").toByteArray(),
            "OEBPS/toc.ncx" to ("""<?xml version="1.0" encoding="utf-8"?><ncx xmlns="http://www.daisy.org/z3986/2005/ncx/" version="2005-1"><head><meta name="dtb:uid" content="$id"/></head>""" +
                "<docTitle><text>${x(book.name)}</text></docTitle><navMap>${nav(epub.tableOfContents)}</navMap></ncx>").toByteArray(),
        )
        // The cover is stored under the same href that the manifest item uses.
        coverHref?.let { files["OEBPS/$it"] = coverBytes }
        epub.resources.forEach { files["OEBPS/${it.href}"] = it.data }
        ZipOutputStream(out).use { zip ->
            val mime = "application/epub+zip".toByteArray()
            // The mimetype entry comes first and is uncompressed. A STORED entry must have its
            // size and CRC set before its data is written.
            zip.putNextEntry(ZipEntry("mimetype").apply {
                method = ZipEntry.STORED; size = mime.size.toLong(); crc = CRC32().apply { update(mime) }.value
            })
            zip.write(mime)
            // Progress is reported as total files and files written so far.
            files.entries.forEachIndexed { i, (name, bytes) ->
                zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry()
                callback.onProgressing(files.size, i + 1)
            }
        }
    }

    companion object {
        /** Chapters done by book URL, while an export runs. */
        val exportProgress = ConcurrentHashMap<String, Int>()

        /**
         * Chapter page template with {title} and {content} placeholders, handed to the chapter
         * collector.
         */
        const val TEMPLATE = """<?xml version="1.0" encoding="utf-8"?><!DOCTYPE html PUBLIC "-//W3C//DTD XHTML 1.1//EN" "http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd"><html xmlns="http://www.w3.org/1999/xhtml"><head><title>{title}</title></head><body><h2>{title}</h2>
{content}
</body></html>"""

        /**
         * Chooses an extension from the first bytes. Data that is too short or matches none of the
         * checks defaults to jpeg. The same result names both the file and its image/ media type.
         */
        private fun imageExt(b: ByteArray) = when {
            b.size > 3 && b[0] == 0x89.toByte() && b[1] == 0x50.toByte() -> "png"
            b.size > 3 && b[0] == 0x47.toByte() && b[1] == 0x49.toByte() -> "gif"
            b.size > 11 && b[8] == 0x57.toByte() && b[9] == 0x45.toByte() -> "webp"
            else -> "jpeg"
        }
    }
}
