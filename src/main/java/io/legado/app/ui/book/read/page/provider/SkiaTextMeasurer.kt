package io.legado.app.ui.book.read.page.provider

import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontSlant
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.Typeface
import java.io.File

/**
 * Desktop measurer on Skia: the font file [fontPath] (else the system default) at [weight], with
 * system fallback fonts for characters the font lacks. Every character's advance gets the letter
 * spacing; the second half of a surrogate pair gets 0.
 */
class SkiaTextMeasurer(
    override val textSizePx: Float,
    override val letterSpacingPx: Float,
    fontPath: String,
    weight: Int,
) : TextMeasurer {
    private val style = FontStyle(weight.coerceIn(100, 900), 5, FontSlant.UPRIGHT)
    private val font = Font(typeface(fontPath, style), textSizePx)
    private val fallbackFonts = ArrayList<Font>()
    private val unmatched = HashMap<Int, Float>()

    override val ascent: Float = -font.metrics.ascent
    override val descent: Float = font.metrics.descent
    override val leading: Float = font.metrics.leading

    override fun measureWidth(text: String): Float = FloatArray(text.length).also { measureGlyphWidths(text, it) }.sum()

    override fun measureGlyphWidths(text: String, widths: FloatArray) {
        val cps = text.codePoints().toArray()
        val glyphs = font.getUTF32Glyphs(cps)
        val advances = font.getWidths(glyphs)
        var i = 0
        for (k in cps.indices) {
            val cp = cps[k]
            widths[i++] = (if (glyphs[k].toInt() != 0 || cp < 32) advances[k] else fallbackWidth(cp)) + letterSpacingPx
            if (Character.charCount(cp) == 2) widths[i++] = 0f
        }
    }

    /** Width in the first fallback font that has [cp]; fonts once found are tried first. */
    private fun fallbackWidth(cp: Int): Float = synchronized(fallbackFonts) {
        val cps = intArrayOf(cp)
        for (f in fallbackFonts) f.getUTF32Glyphs(cps).takeIf { it[0].toInt() != 0 }?.let { return f.getWidths(it)[0] }
        unmatched.getOrPut(cp) {
            val f = FontMgr.default.matchFamilyStyleCharacter(null, style, null, cp)?.let { Font(it, textSizePx) }
            val g = f?.getUTF32Glyphs(cps)
            if (f == null || g == null || g[0].toInt() == 0) textSizePx else f.getWidths(g)[0].also { fallbackFonts += f }
        }
    }

    companion object {
        fun typeface(fontPath: String, style: FontStyle): Typeface? =
            fontPath.takeIf { it.isNotBlank() && File(it).isFile }?.let { FontMgr.default.makeFromFile(it, 0) }
                ?: FontMgr.default.matchFamilyStyle(null, style)
                ?: FontMgr.default.legacyMakeTypeface("", style)
    }
}

/** Called at start-up: page layout measures with Skia fonts. */
fun registerDesktopTextMeasurer() {
    TextMeasurerProviders.register { size, spacing, fontPath, weight -> SkiaTextMeasurer(size, spacing, fontPath, weight) }
}
