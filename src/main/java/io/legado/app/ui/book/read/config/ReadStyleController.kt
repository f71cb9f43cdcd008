/*
 * Declares getter and setter pairs for text weight, size, letter, line and paragraph spacing, page
 * animation and layout sharing, plus listing, selecting and adding styles and saving.
 */
package io.legado.app.ui.book.read.config

import io.legado.app.help.config.ReadStyleConfig

interface ReadStyleController {

    fun getTextBold(): Int
    fun setTextBold(value: Int)

    /**
     * Chinese type is read-only in this interface, since only its getter is declared.
     */
    fun getChineseType(): Int

    fun getPageAnim(): Int
    fun setPageAnim(value: Int)

    fun getShareLayout(): Boolean
    fun setShareLayout(value: Boolean)

    fun getTextSize(): Int
    fun setTextSize(value: Int)

    fun getLetterSpacing(): Float
    fun setLetterSpacing(value: Float)

    fun getLineSpacingExtra(): Int
    fun setLineSpacingExtra(value: Int)

    fun getParagraphSpacing(): Int
    fun setParagraphSpacing(value: Int)

    fun getStyleSelect(): Int
    fun setStyleSelect(value: Int)

    /**
     * Paragraph indent is set as a String and has no getter here, unlike the numeric values.
     */
    fun setParagraphIndent(value: String)

    fun getConfigList(): List<ReadStyleConfig>

    fun curTextColor(): Int

    fun addStyle(): Int

    fun save()
}
