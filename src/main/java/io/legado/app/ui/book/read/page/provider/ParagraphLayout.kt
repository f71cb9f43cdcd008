/*
 * Turns a chapter into measured lines, paragraph by paragraph, checking for cancellation before
 * each one. Image-only paragraphs go to image, which sizes them from the resolver. Every other
 * paragraph goes to text. text measures every UTF-16 char once and marks the BreakIterator
 * boundaries, then fills each line greedily and backs up to the last boundary. split then turns
 * the chosen range into one word per code point. The results keep the order of the input, with the
 * title's lines first.
 */
package io.legado.app.ui.book.read.page.provider

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import java.text.BreakIterator
import kotlin.math.min

/**
 * Measures a chapter's title and paragraphs into lines for [PaginationEngine]. Lines break at the
 * line-break opportunities of [BreakIterator], or anywhere when a word is wider than the line. A
 * paragraph that is only `<img src="...">` becomes an image line scaled to the page.
 */
object ParagraphLayout {
    private val imgRegex = Regex("""<img[^>]*?src=["']([^"']+)["'][^>]*>""", RegexOption.IGNORE_CASE)

    /** Title lines get paragraph number 0, paragraphs 1, 2, ... in order. A null title is left out. */
    suspend fun measure(
        title: String?,
        paragraphs: List<String>,
        visibleWidth: Int,
        visibleHeight: Int,
        body: TextMeasurer,
        titleMeasurer: TextMeasurer = body,
        paragraphIndent: String = "",
        imageStyle: String? = null,
        imageResolver: ImageResolver? = null,
    ): List<ParagraphLineMetrics> {
        val out = ArrayList<ParagraphLineMetrics>()
        // A blank title is dropped like a null one; titles never get the paragraph indent.
        if (!title.isNullOrBlank()) out += text(title, 0, titleMeasurer, visibleWidth, "", true)
        paragraphs.forEachIndexed { i, p ->
            currentCoroutineContext().ensureActive()
            // matchEntire on the trimmed text means the tag may only be surrounded by whitespace;
            // any other text keeps the paragraph as plain text.
            val img = imgRegex.matchEntire(p.trim())
            out += if (img == null) text(p, i + 1, body, visibleWidth, paragraphIndent, false)
            else image(img.groupValues[1], i + 1, visibleWidth, visibleHeight, imageStyle, imageResolver)
        }
        return out
    }

    private fun text(
        text: String, num: Int, m: TextMeasurer, width: Int, indent: String, isTitle: Boolean,
    ): ParagraphLineMetrics {
        val full = indent + text
        val widths = FloatArray(full.length).also { m.measureGlyphWidths(full, it) }
        // Sized length + 1 because the iterator reports both 0 and the end of the text, and
        // breaks[i] is read after i++, where i can equal the length.
        val breaks = BooleanArray(full.length + 1)
        BreakIterator.getLineInstance().apply { setText(full) }.let { bi ->
            var b = bi.first()
            while (b != BreakIterator.DONE) { breaks[b] = true; b = bi.next() }
        }
        val height = m.ascent + m.descent + m.leading
        val lines = ArrayList<LineMetrics>()
        var start = 0
        while (start < full.length) {
            var x = 0f
            var i = start
            // Greedy fill, with widths 30, width 100 and "ab cd" (boundaries 0, 3, 5): a, b and
            // the space reach x = 90 with lastBreak = 3, and c would make 120, so the line is "ab
            // ".
            var lastBreak = -1
            while (i < full.length) {
                val w = widths[i]
                // Spaces may hang past the edge; any other character that overflows starts a new line.
                if (x + w > width && i > start && !full[i].isWhitespace()) break
                x += w
                i++
                if (breaks[i]) lastBreak = i
            }
            // With no boundary past start, the line is cut where it overflowed, mid-word. The i >
            // start test above always takes at least one char, so a char wider than the line still
            // moves start on.
            val end = if (i >= full.length || lastBreak <= start) i else lastBreak
            // On the first line, words and widths begin after the indent; text still includes it.
            val from = if (start == 0) indent.length else start
            val split = split(full, from, end, widths)
            lines += LineMetrics(
                text = full.substring(start, end), words = split.words, widths = split.widths,
                desiredWidth = split.widths.sum() - split.words.indices.reversed().takeWhile { split.words[it].isBlank() }
                    .sumOf { split.widths[it].toDouble() }.toFloat(),
                textHeight = height, descent = m.descent,
                paragraphNum = num, isParagraphEnd = end == full.length,
                indentLength = if (start == 0) indent.length else 0,
                indentWidth = if (start == 0) (0 until indent.length).sumOf { widths[it].toDouble() }.toFloat() else 0f,
            )
            start = end
        }
        return ParagraphLineMetrics(lines, height, isTitle = isTitle)
    }

    /** One word per code point, with its width. */
    private fun split(s: String, from: Int, to: Int, widths: FloatArray): TextSplit {
        val words = ArrayList<String>(to - from)
        val ws = ArrayList<Float>(to - from)
        var k = from
        while (k < to) {
            // min keeps a surrogate pair that was cut at the line end from reading past to; a
            // whole pair becomes one word with the two halves' widths summed.
            val n = min(Character.charCount(s.codePointAt(k)), to - k)
            words += s.substring(k, k + n)
            ws += if (n == 2) widths[k] + widths[k + 1] else widths[k]
            k += n
        }
        return TextSplit(words, ws)
    }

    private suspend fun image(
        src: String, num: Int, width: Int, height: Int, style: String?, resolver: ImageResolver?,
    ): ParagraphLineMetrics {
        // With no resolver, a null size, or a non-positive side, the image is assumed to be
        // page-wide and half as tall.
        val size = resolver?.getImageSize(src)?.takeIf { it.width > 0 && it.height > 0 } ?: ImageSize(width, width / 2)
        var w = size.width.toFloat()
        var h = size.height.toFloat()
        val fill = style?.uppercase() == "FULL" || style?.uppercase() == "SINGLE"
        // FULL and SINGLE always scale to the page width, and other styles only shrink when wider.
        // Height is then capped and the ratio kept: 800x1200 on a 400x500 page becomes 400x600,
        // then 333.3x500.
        if (fill || w > width) { h = h * width / w; w = width.toFloat() }
        if (h > height) { w = w * height / h; h = height.toFloat() }
        val line = LineMetrics(
            text = " ", words = listOf(" "), widths = listOf(w), desiredWidth = w, textHeight = h, descent = 0f,
            paragraphNum = num, isParagraphEnd = true, imageData = ImgData(src), imageWidth = w, imageHeight = h,
        )
        return ParagraphLineMetrics(listOf(line), h, isImage = true)
    }
}
