package io.legado.app.ui.book.read.page.provider

import io.legado.app.ui.book.read.page.entities.column.BaseColumn
import io.legado.app.ui.book.read.page.entities.column.TextColumn

/** Builds the column of word [s], placed from [xStart] to [xEnd] right of [absStartX]. */
fun interface ColumnFactory {
    fun createColumn(
        absStartX: Int, s: String, xStart: Float, xEnd: Float,
        imgList: MutableList<ImgData>?, paraNum: Int, drawOffsetX: Float,
    ): BaseColumn
}

object DefaultColumnFactory : ColumnFactory {
    override fun createColumn(
        absStartX: Int, s: String, xStart: Float, xEnd: Float,
        imgList: MutableList<ImgData>?, paraNum: Int, drawOffsetX: Float,
    ): BaseColumn = TextColumn(absStartX + xStart, absStartX + xEnd, s, drawOffsetX)
}

/** Full justification: which gaps between words take extra width, and how much each gets. */
object JustifySpacing {
    /** Gap i follows word i. Lines with spaces stretch only at spaces; others between all characters. */
    fun classifyGaps(words: List<String>): BooleanArray {
        val hasSpace = words.any { it.isBlank() }
        return BooleanArray(words.size) { i -> i < words.lastIndex && (!hasSpace || words[i].isBlank()) }
    }

    /**
     * Extra width after each word, or null when nothing is to be spread, or when each gap would
     * grow by more than one CJK character ([cnCharWidth]), which reads worse than a ragged line.
     */
    fun distribute(residualWidth: Float, gapMask: BooleanArray, cnCharWidth: Float, widths: List<Float>): FloatArray? {
        if (residualWidth <= 0f) return null
        val gaps = gapMask.indices.count { gapMask[it] && widths[it] > 0f }
        if (gaps == 0) return null
        val each = residualWidth / gaps
        if (cnCharWidth > 0f && each > cnCharWidth) return null
        return FloatArray(gapMask.size) { if (gapMask[it] && widths[it] > 0f) each else 0f }
    }
}
