/*
 * Reads an EPUB through a ZipFile opened on first use and a parsed package cached in pkg. Both are
 * shared by every method and guarded by @Synchronized, and clear() closes the zip and drops the
 * cache so the next read opens both again. pkg() follows container.xml to the OPF, resolves the
 * manifest and spine, and takes the table of contents from the nav document, falling back to the
 * NCX. getChapterList turns those entries into spine ranges, and getContent walks a range to build
 * plain text with `<img>` lines that getImage can later read.
 */
package io.legado.app.model.fileBook

import com.fleeksoft.ksoup.Ksoup
import com.fleeksoft.ksoup.nodes.Document
import com.fleeksoft.ksoup.parser.Parser
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.net.URLDecoder
import java.util.zip.ZipFile

/**
 * An EPUB book. The chapters are the entries of the nav or NCX table of contents, in spine order;
 * a chapter runs from its entry to the next one, over spine files [BookChapter.start] to
 * [BookChapter.end], cut at the fragment ids. Images keep their path inside the file as `src`.
 */
internal class EpubFile(private val file: File) : FileBookHandler {
    private class Pkg(val title: String?, val author: String?, val spine: List<String>, val toc: List<Pair<String, String>>)

    private var zip: ZipFile? = null
    private var pkg: Pkg? = null

    @Synchronized
    private fun read(path: String): ByteArray? {
        val z = zip ?: ZipFile(file).also { zip = it }
        return z.getEntry(path)?.let { e -> z.getInputStream(e).use { it.readBytes() } }
    }

    private fun text(path: String) = read(path)?.toString(Charsets.UTF_8) ?: error("EPUB: $path not found")

    private fun dir(path: String) = path.substringBeforeLast('/', "")

    /** [href] (relative to [dir], URL-encoded, may end in #fragment) as a path inside the zip. */
    private fun resolve(dir: String, href: String): String {
        val frag = href.substringAfter('#', "")
        val parts = ArrayList<String>()
        // The + is escaped first so URLDecoder keeps it instead of turning it into a space; a
        // malformed escape leaves href as it was.
        val rel = runCatching { URLDecoder.decode(href.substringBefore('#').replace("+", "%2B"), "UTF-8") }.getOrDefault(href)
        ("$dir/$rel").split('/').forEach {
            // With dir OEBPS/Text, ../Images/a%20b.jpg#x becomes OEBPS/Images/a b.jpg#x; empty and
            // . segments drop out, and a .. past the root is ignored.
            when (it) {
                "", "." -> {}
                ".." -> parts.removeLastOrNull()
                else -> parts += it
            }
        }
        return parts.joinToString("/") + if (frag.isEmpty()) "" else "#$frag"
    }

    @Synchronized
    private fun pkg(): Pkg = pkg ?: run {
        val opfPath = Ksoup.parseXml(text("META-INF/container.xml")).selectFirst("rootfile")?.attr("full-path")
            ?: error("EPUB: no rootfile")
        val opf = Ksoup.parseXml(text(opfPath))
        val manifest = opf.select("manifest > item").associateBy { it.attr("id") }
        // Maps a manifest id to a path resolved against the OPF's folder; a null or unknown id
        // gives null, so spine items with bad idrefs are dropped.
        val href = { id: String? -> manifest[id]?.let { resolve(dir(opfPath), it.attr("href")) } }
        val spine = opf.select("spine > itemref").mapNotNull { href(it.attr("idref")) }
        val toc = ArrayList<Pair<String, String>>()
        manifest.values.firstOrNull { "nav" in it.attr("properties").split(' ') }?.let { href(it.attr("id")) }?.let { p ->
            val doc = Ksoup.parse(text(p))
            val nav = doc.select("nav").firstOrNull { it.attr("epub:type") == "toc" } ?: doc.selectFirst("nav")
            nav?.select("a[href]")?.forEach { toc += it.text().trim() to resolve(dir(p), it.attr("href")) }
        }
        // The NCX is read only when the nav gave no links; its file is the one the spine's toc
        // attribute names, else the first NCX-typed manifest item.
        if (toc.isEmpty()) {
            val ncx = href(opf.selectFirst("spine")?.attr("toc"))
                ?: manifest.values.firstOrNull { it.attr("media-type") == "application/x-dtbncx+xml" }?.let { href(it.attr("id")) }
            ncx?.let { p ->
                Ksoup.parseXml(text(p)).select("navPoint").forEach { np ->
                    val src = np.selectFirst("content")?.attr("src") ?: return@forEach
                    toc += np.selectFirst("navLabel")?.text()?.trim().orEmpty() to resolve(dir(p), src)
                }
            }
        }
        val meta = { tag: String -> opf.getElementsByTag(tag).firstOrNull()?.text()?.trim() }
        Pkg(meta("dc:title"), meta("dc:creator"), spine, toc).also { pkg = it }
    }

    fun metadata(): Pair<String?, String?> = pkg().let { it.title to it.author }

    override suspend fun getChapterList(book: Book): List<BookChapter> {
        val p = pkg()
        // (title, spine index, fragment), kept only while the spine index does not go back
        val entries = ArrayList<Triple<String, Int, String?>>()
        p.toc.forEach { (title, target) ->
            val idx = p.spine.indexOf(target.substringBefore('#'))
            // indexOf is -1 for targets outside the spine, which fails this test, and so does an
            // entry pointing before the previous one; spine indices 0, 2, 1, 3 keep 0, 2 and 3.
            if (idx >= (entries.lastOrNull()?.second ?: 0)) {
                entries += Triple(title, idx, target.substringAfter('#', "").ifEmpty { null })
            }
        }
        // When no entry is usable, each spine file becomes a chapter named by its title or its
        // number.
        if (entries.isEmpty()) p.spine.forEachIndexed { i, path ->
            entries += Triple(Ksoup.parse(text(path)).title().ifBlank { "${i + 1}" }, i, null)
        } else if (entries[0].second > 0 || entries[0].third != null) {
            // When the first entry starts past spine file 0 or partway into it, a chapter for the
            // text before it goes first, titled with the book's title.
            entries.add(0, Triple(p.title ?: book.name, 0, null))
        }
        // Each chapter ends where the next begins: for entries (A, 0, none) and (B, 2, s3), A gets
        // start 0, end 2 and endFragmentId s3, and the last chapter ends at spine.size.
        return entries.mapIndexed { i, (title, idx, frag) ->
            val next = entries.getOrNull(i + 1)
            BookChapter(
                url = p.spine[idx] + (frag?.let { "#$it" } ?: ""), title = title.ifBlank { "${i + 1}" },
                bookUrl = book.bookUrl, index = i, start = idx.toLong(), end = (next?.second ?: p.spine.size).toLong(),
                startFragmentId = frag, endFragmentId = next?.third,
            )
        }
    }

    /** The part of [html] from the tag holding id [id] on; [before] gives the part before it. */
    private fun cut(html: String, id: String, before: Boolean): String {
        // Only the first matching id attribute counts; with none, the part before is the whole
        // html and the part after is empty.
        val at = Regex("""\sid\s*=\s*["']${Regex.escape(id)}["']""").find(html)?.range?.first ?: return if (before) html else ""
        val tag = html.lastIndexOf('<', at).coerceAtLeast(0)
        return if (before) html.substring(0, tag) else html.substring(tag)
    }

    override fun getContent(book: Book, chapter: BookChapter): String {
        val p = pkg()
        val start = chapter.start?.toInt() ?: 0
        val end = chapter.end?.toInt() ?: p.spine.size
        val out = StringBuilder()
        for (i in start..minOf(end, p.spine.lastIndex)) {
            // Without an end fragment, the end file belongs wholly to the next chapter; the last
            // chapter's end is spine.size, past lastIndex, so it reads through the last file.
            if (i == end && chapter.endFragmentId == null) break
            var html = text(p.spine[i])
            // When start and end are the same file, its end is cut first and the start cut applies
            // to what remains.
            if (i == end) html = cut(html, chapter.endFragmentId!!, true)
            if (i == start) chapter.startFragmentId?.let { html = cut(html, it, false) }
            out.append(extract(Ksoup.parse(html), p.spine[i], book.config.delTag)).append('\n')
        }
        return out.toString().trim()
    }

    private fun extract(doc: Document, path: String, delTag: Long): String {
        if (delTag and 1L != 0L) doc.select("rt, rp").remove()
        if (delTag and 2L != 0L) doc.select("h1, h2, h3, h4, h5, h6").remove()
        doc.select("img[src]").forEach { it.attr("src", resolve(dir(path), it.attr("src"))) }
        doc.select("image").forEach { el ->
            val src = el.attr("xlink:href").ifEmpty { el.attr("href") }
            if (src.isNotEmpty()) el.after("<img src=\"${resolve(dir(path), src)}\">")
            el.remove()
        }
        // Block tags become line breaks, each img becomes a bare tag on its own line, and every
        // other tag is stripped; entities are unescaped only after that.
        val s = doc.body().html().replace(Regex("(?i)<(br|/?p|/?div|/?h\\d|/li|/tr)\\b[^>]*>"), "\n")
            .replace(Regex("(?i)<img[^>]*?src=\"([^\"]+)\"[^>]*>"), "\n<img src=\"$1\">\n")
            .replace(Regex("(?i)<(?!img )[^>]+>"), "")
        return Parser.unescapeEntities(s, false).lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")
    }

    override fun getImage(src: String): InputStream? = read(src.substringBefore('#'))?.let(::ByteArrayInputStream)

    @Synchronized
    override fun clear() {
        zip?.close()
        zip = null
        pkg = null
    }
}
