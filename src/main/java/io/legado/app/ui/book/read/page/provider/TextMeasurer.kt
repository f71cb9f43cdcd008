/*
 * Abstracts text measurement for page layout. It gives the whole-string width used for splitting
 * lines and per-UTF-16-unit advances written into a caller-supplied array. It also exposes font
 * size, letter spacing and line metrics, plus optional break positions, where the default null
 * means none are provided.
 */
package io.legado.app.ui.book.read.page.provider

/**
 * 按字符宽度测量接口。
 * - [measureWidth] 测整段文本累加宽度
 * - [measureGlyphWidths] 逐字符测量 advance
 */
interface TextMeasurer {
    /** 用于分页切分的测量宽度 */
    fun measureWidth(text: String): Float

    /**
     * 每个 UTF-16 code unit 的独立 advance, 写入 [widths]。
     */
    fun measureGlyphWidths(text: String, widths: FloatArray)

    /** 绘制字号 (像素) */
    val textSizePx: Float

    /** 展示字距 (像素) */
    val letterSpacingPx: Float

    /**
     * 文本行度量:
     *  - [ascent] 基线上方
     *  - [descent] 基线下方
     *  - [leading] 行间额外间距
     */
    val ascent: Float
    val descent: Float
    val leading: Float

    /**
     * 返回 text 内可断点位置; 默认返回 null, 表示不提供断点信息。
     */
    fun lineBreakOpportunities(text: String): IntArray? = null
}
