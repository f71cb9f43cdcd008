package io.legado.app.ui.book.read.page.provider

/** Advances of every cacheable (CJK) character for one size, spacing, font and weight. */
class AdvanceTable(
    val keySizePx: Float,
    val keySpacingPx: Float,
    val keyFontPath: String,
    val keyWeight: Int,
) {
    private val advances = FloatArray(CACHEABLE_SIZE)

    /** Measures all cacheable characters with [src] in one pass. */
    fun calibrate(src: TextMeasurer) {
        val chars = CharArray(CACHEABLE_SIZE)
        for (code in 0..0xFFFF) {
            val slot = slotOf(code)
            if (slot >= 0) chars[slot] = code.toChar()
        }
        src.measureGlyphWidths(String(chars), advances)
    }

    operator fun get(slot: Int): Float = advances[slot]
}

/** Answers CJK-only texts from [table]; other texts go to [src]. */
class CachedTextMeasurer(private val src: TextMeasurer, private val table: AdvanceTable) : TextMeasurer by src {
    private fun cached(text: String) = text.all { slotOf(it.code) >= 0 }

    override fun measureWidth(text: String): Float {
        if (!cached(text)) return src.measureWidth(text)
        return text.sumOf { table[slotOf(it.code)].toDouble() }.toFloat()
    }

    override fun measureGlyphWidths(text: String, widths: FloatArray) {
        if (!cached(text)) return src.measureGlyphWidths(text, widths)
        for (i in text.indices) widths[i] = table[slotOf(text[i].code)]
    }
}

/** Estimates without a font: CJK a full size wide, others half; used when no measurer is registered. */
class SimpleTextMeasurer(
    override val textSizePx: Float,
    override val letterSpacingPx: Float = 0f,
    override val descent: Float = textSizePx * 0.2f,
) : TextMeasurer {
    override val ascent: Float get() = textSizePx - descent
    override val leading: Float get() = 0f

    override fun measureWidth(text: String): Float = FloatArray(text.length).also { measureGlyphWidths(text, it) }.sum()

    override fun measureGlyphWidths(text: String, widths: FloatArray) {
        for (i in text.indices) {
            val c = text[i]
            widths[i] = when {
                c.isLowSurrogate() -> 0f
                c.code >= 0x2E80 -> textSizePx + letterSpacingPx
                else -> textSizePx / 2 + letterSpacingPx
            }
        }
    }
}
