/*
 * Works from the file alone and caches nothing: getChapterList picks a charset, decodes the whole
 * file, finds chapter starts as character offsets and converts them to byte offsets. getContent
 * then reads just that byte range with RandomAccessFile and decodes it with the same charset.
 */
package io.legado.app.model.fileBook

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

/**
 * A TXT book. Chapters start at the lines matched by the regex set for the book ([Book.tocUrl]) or
 * by the first enabled TXT TOC rule that matches at least twice; without one the text is cut into
 * parts of about [PART_SIZE] characters at line ends. [BookChapter.start]/[BookChapter.end] hold
 * the byte range of the chapter text.
 */
internal class TxtFile(private val file: File) : FileBookHandler {
    /**
     * PART_SIZE and SAMPLE count characters; SAMPLE is how much of the text each TOC rule is tried
     * on.
     */
    private companion object {
        const val PART_SIZE = 10_000
        const val SAMPLE = 512 * 1024
    }

    /**
     * A valid stored charset wins. Otherwise the first 64 KiB must decode as UTF-8, else GB18030
     * is used, and the choice is stored in the book. endOfInput is false so that a character split
     * at the cut is not an error.
     */
    private fun charset(book: Book): Charset {
        book.charset?.let { name -> runCatching { Charset.forName(name) }.getOrNull()?.let { return it } }
        val head = ByteArray(minOf(file.length(), 64L * 1024).toInt())
        RandomAccessFile(file, "r").use { it.readFully(head) }
        val utf8 = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(head), CharBuffer.allocate(head.size), false).isError.not()
        return (if (utf8) Charsets.UTF_8 else Charset.forName("GB18030")).also { book.charset = it.name() }
    }

    private suspend fun tocRegex(book: Book, text: String): Regex? {
        // If the set regex fails to compile, the result is null and the enabled rules are not
        // tried.
        book.tocUrl.takeIf { it.isNotBlank() }?.let { return runCatching { Regex(it, RegexOption.MULTILINE) }.getOrNull() }
        val sample = text.take(SAMPLE)
        return AppDbProviders.get().txtTocRuleDao.allEnabled().asSequence()
            .mapNotNull { runCatching { Regex(it.rule, RegexOption.MULTILINE) }.getOrNull() }
            .firstOrNull { r -> r.findAll(sample).take(2).count() == 2 }
    }

    override suspend fun getChapterList(book: Book): List<BookChapter> {
        val cs = charset(book)
        val bytes = file.readBytes()
        val bom = if (cs == Charsets.UTF_8 && bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) 3 else 0
        val text = String(bytes, bom, bytes.size - bom, cs)
        // (title, start, end) in characters
        val parts = ArrayList<Triple<String, Int, Int>>()
        val matches = tocRegex(book, text)?.findAll(text)?.toList().orEmpty()
        if (matches.isNotEmpty()) {
            // Heading lines are left out of the chapter text, which runs from the end of one match
            // to the start of the next; non-blank text before the first heading becomes a first
            // part titled 前言.
            if (text.substring(0, matches[0].range.first).isNotBlank()) parts += Triple("前言", 0, matches[0].range.first)
            matches.forEachIndexed { i, m ->
                parts += Triple(m.value.trim(), m.range.last + 1, matches.getOrNull(i + 1)?.range?.first ?: text.length)
            }
        } else {
            var start = 0
            while (start < text.length) {
                var end = minOf(start + PART_SIZE, text.length)
                // Each part is stretched to the end of the line holding the character PART_SIZE
                // past its start, or to the end of the text.
                end = text.indexOf('\n', end).let { if (it < 0) text.length else it + 1 }
                parts += Triple("第${parts.size + 1}节", start, end)
                start = end
            }
        }
        var pos = 0
        var bytePos = bom.toLong()
        // Adds the encoded size of the text since the last call, so calls must come in rising
        // order, as the parts supply them; in UTF-8 with a BOM, offset 4 after 第一章\n gives byte 13
        // (9 + 1 + 3).
        fun byteAt(c: Int): Long {
            bytePos += text.substring(pos, c).toByteArray(cs).size
            pos = c
            return bytePos
        }
        return parts.mapIndexed { i, (title, s, e) ->
            BookChapter(
                url = "${book.bookUrl}#$i", title = title, bookUrl = book.bookUrl, index = i,
                start = byteAt(s), end = byteAt(e),
            )
        }
    }

    override fun getContent(book: Book, chapter: BookChapter): String {
        val start = chapter.start ?: 0L
        // A null end reads to the end of the file; charset(book) returns the charset stored when
        // the chapters were built.
        val bytes = ByteArray(((chapter.end ?: file.length()) - start).toInt())
        RandomAccessFile(file, "r").use { it.seek(start); it.readFully(bytes) }
        return String(bytes, charset(book)).lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")
    }

    override fun getImage(src: String): InputStream? = null

    override fun clear() {}
}
