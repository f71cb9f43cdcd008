/*
 * Header and footer tips of the page (what each of the six slots shows, when the bars show, their
 * colours), kept in the preferences; the title settings are those of the reading style.
 */
package io.legado.app.ui.book.read.config

import io.legado.app.help.config.PreferenceProviders
import io.legado.app.help.config.ReadBookConfigProviders

/**
 * Title values read and write the current reading config. Header and footer modes, the six tip
 * slots and the two colours are integer preferences under fixed keys.
 */
object ReadTipConfig : TipConfigController {
    /** Tip kinds, by index. */
    val tipNames = listOf("None", "Chapter title", "Time", "Battery", "Page", "Progress", "Page and progress", "Book name", "Time and battery")
    /** Bar modes, by index. */
    val modeNames = listOf("Show", "Hide")

    /**
     * A getter, so each use fetches the config the provider holds at that moment rather than one
     * kept from startup.
     */
    private val c get() = ReadBookConfigProviders.get()
    /**
     * Reads fall back to the default when no preference provider is available. put uses get(), so
     * writes need one.
     */
    private fun get(key: String, default: Int) = PreferenceProviders.getOrNull()?.getInt(key, default) ?: default
    private fun put(key: String, value: Int) = PreferenceProviders.get().putInt(key, value)

    override fun getTextSize() = c.textSize
    override fun getTitleMode() = c.titleMode
    override fun setTitleMode(value: Int) { c.titleMode = value }
    override fun getTitleSize() = c.titleSize
    override fun setTitleSize(value: Int) { c.titleSize = value }
    override fun getTitleTop() = c.titleTopSpacing
    override fun setTitleTop(value: Int) { c.titleTopSpacing = value }
    override fun getTitleBottom() = c.titleBottomSpacing
    override fun setTitleBottom(value: Int) { c.titleBottomSpacing = value }
    /**
     * Mode indexes modeNames, and the default 0 is "Show" for both bars.
     */
    override fun getHeaderMode() = get("tipHeaderMode", 0)
    override fun setHeaderMode(value: Int) = put("tipHeaderMode", value)
    override fun getFooterMode() = get("tipFooterMode", 0)
    override fun setFooterMode(value: Int) = put("tipFooterMode", value)
    /**
     * Slot defaults index tipNames: header left 1 (chapter title), header middle 0 (none), header
     * right 8 (time and battery), footer left 7 (book name), footer middle 0 (none) and footer
     * right 6 (page and progress).
     */
    override fun getTipHeaderLeft() = get("tipHeaderLeft", 1)
    override fun setTipHeaderLeft(value: Int) = put("tipHeaderLeft", value)
    override fun getTipHeaderMiddle() = get("tipHeaderMiddle", 0)
    override fun setTipHeaderMiddle(value: Int) = put("tipHeaderMiddle", value)
    override fun getTipHeaderRight() = get("tipHeaderRight", 8)
    override fun setTipHeaderRight(value: Int) = put("tipHeaderRight", value)
    override fun getTipFooterLeft() = get("tipFooterLeft", 7)
    override fun setTipFooterLeft(value: Int) = put("tipFooterLeft", value)
    override fun getTipFooterMiddle() = get("tipFooterMiddle", 0)
    override fun setTipFooterMiddle(value: Int) = put("tipFooterMiddle", value)
    override fun getTipFooterRight() = get("tipFooterRight", 6)
    override fun setTipFooterRight(value: Int) = put("tipFooterRight", value)
    /** 0 follows the text colour. */
    override fun getTipColor() = get("tipColor", 0)
    override fun setTipColor(value: Int) = put("tipColor", value)
    /** 0 draws no divider. */
    override fun getTipDividerColor() = get("tipDividerColor", 0)
    override fun setTipDividerColor(value: Int) = put("tipDividerColor", value)
}
