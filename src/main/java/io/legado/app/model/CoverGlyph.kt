/*
 * Places a book's name and author on a cover of a given pixel size: centred lines, the name from
 * the upper part down, the author on one line near the bottom. Pure, so every platform draws alike.
 */
package io.legado.app.model

/** One line of text: [x] is its horizontal centre, [y] its baseline. */
data class CoverGlyph(
    val x: Float,
    val y: Float,
    val text: String,
    val textSize: Float,
    val strokeWidth: Float,
    val isAuthor: Boolean,
)

/** Width of a character in units of the font size (wide for CJK, narrow for the rest). */
private fun charWidth(c: Char) = if (c.code >= 0x2E80) 1f else 0.62f

/** Breaks [text] into lines no wider than [maxWidth], preferring to break after a space. */
private fun wrap(text: String, size: Float, maxWidth: Float): List<String> {
    val lines = ArrayList<String>()
    var start = 0
    while (start < text.length) {
        var w = 0f
        var end = start
        while (end < text.length && w + charWidth(text[end]) * size <= maxWidth) w += charWidth(text[end++]) * size
        if (end == start) end++
        if (end < text.length) text.lastIndexOf(' ', end).takeIf { it > start }?.let { end = it + 1 }
        lines += text.substring(start, end).trim()
        start = end
    }
    return lines.filter { it.isNotEmpty() }
}

fun computeCoverTextLayout(
    imageWidthPx: Float,
    imageHeightPx: Float,
    name: String?,
    author: String?,
    showName: Boolean,
    showAuthor: Boolean,
    lineHeightPxFor: (Float) -> Float,
    authorLineHeightPxFor: (Float) -> Float,
): List<CoverGlyph> {
    if (imageWidthPx <= 0f || imageHeightPx <= 0f) return emptyList()
    val glyphs = ArrayList<CoverGlyph>()
    val cx = imageWidthPx / 2f
    val maxWidth = imageWidthPx * 0.84f
    if (showName && !name.isNullOrBlank()) {
        // Shrinks the name until it fits in the upper 70% in at most four lines.
        var size = imageWidthPx / 6.5f
        var lines = wrap(name, size, maxWidth)
        var lineHeight = lineHeightPxFor(size)
        while ((lines.size > 4 || lines.size * lineHeight > imageHeightPx * 0.6f) && size > imageWidthPx / 14f) {
            size *= 0.85f
            lines = wrap(name, size, maxWidth)
            lineHeight = lineHeightPxFor(size)
        }
        if (lines.size > 4) lines = lines.take(3) + (lines[3].dropLast(1) + "…")
        lines.forEachIndexed { i, line ->
            glyphs += CoverGlyph(cx, imageHeightPx * 0.14f + lineHeight * (i + 0.8f), line, size, size / 6f, false)
        }
    }
    if (showAuthor && !author.isNullOrBlank()) {
        val size = imageWidthPx / 11f
        val line = wrap(author, size, maxWidth).let { if (it.size > 1) it[0].dropLast(1) + "…" else it.firstOrNull() }
        if (line != null) {
            val y = imageHeightPx - authorLineHeightPxFor(size) * 0.6f - imageHeightPx * 0.05f
            glyphs += CoverGlyph(cx, y, line, size, size / 6f, true)
        }
    }
    return glyphs
}
