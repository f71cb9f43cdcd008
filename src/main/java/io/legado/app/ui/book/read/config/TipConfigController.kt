/*
 * Declares get and set pairs for title mode, size and top and bottom margins, header and footer
 * modes, the left, middle and right tip slots of header and footer, and tip and divider colors.
 */
package io.legado.app.ui.book.read.config

interface TipConfigController {

    /**
     * Text size is the only value here with a getter and no setter.
     */
    fun getTextSize(): Int

    fun getTitleMode(): Int
    fun setTitleMode(value: Int)

    fun getTitleSize(): Int
    fun setTitleSize(value: Int)

    fun getTitleTop(): Int
    fun setTitleTop(value: Int)

    fun getTitleBottom(): Int
    fun setTitleBottom(value: Int)

    fun getHeaderMode(): Int
    fun setHeaderMode(value: Int)

    fun getFooterMode(): Int
    fun setFooterMode(value: Int)

    fun getTipHeaderLeft(): Int
    fun setTipHeaderLeft(value: Int)

    fun getTipHeaderMiddle(): Int
    fun setTipHeaderMiddle(value: Int)

    fun getTipHeaderRight(): Int
    fun setTipHeaderRight(value: Int)

    fun getTipFooterLeft(): Int
    fun setTipFooterLeft(value: Int)

    fun getTipFooterMiddle(): Int
    fun setTipFooterMiddle(value: Int)

    fun getTipFooterRight(): Int
    fun setTipFooterRight(value: Int)

    fun getTipColor(): Int
    fun setTipColor(value: Int)

    fun getTipDividerColor(): Int
    fun setTipDividerColor(value: Int)
}
