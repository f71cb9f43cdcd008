/*
 * Implements ReadStyleController by reading and writing properties of the shared
 * ReadBookConfigShared. The one exception is the Chinese converter type, which comes from
 * AppConfigProviders and has no setter here. Paragraph indent can be written but not read through
 * this class. New styles are appended to the shared list, and save passes straight through.
 */
package io.legado.app.ui.route

import io.legado.app.help.config.AppConfigProviders
import io.legado.app.help.config.ReadBookConfigShared
import io.legado.app.help.config.ReadConfigDefaults
import io.legado.app.help.config.ReadStyleConfig
import io.legado.app.ui.book.read.config.ReadStyleController

/**
 * [ReadStyleController] 的实现：直接委托给 [ReadBookConfigShared]。
 */
class ReadStyleControllerImpl(
    private val readBookConfig: ReadBookConfigShared,
) : ReadStyleController {
    /**
     * This is read once at construction, so it holds whatever list object configList returned at
     * that time.
     */
    override fun getConfigList(): List<ReadStyleConfig> = readBookConfig.configList

    override fun getTextBold(): Int = readBookConfig.textBold

    override fun setTextBold(value: Int) {
        readBookConfig.textBold = value
    }

    /**
     * This value is read-only here because it comes from app-wide config, not from the reading
     * style.
     */
    override fun getChineseType(): Int = AppConfigProviders.get().chineseConverterType

    override fun getPageAnim(): Int = readBookConfig.pageAnim

    override fun setPageAnim(value: Int) {
        readBookConfig.pageAnim = value
    }

    override fun getShareLayout(): Boolean = readBookConfig.shareLayout

    override fun setShareLayout(value: Boolean) {
        readBookConfig.shareLayout = value
    }

    override fun getTextSize(): Int = readBookConfig.textSize

    override fun setTextSize(value: Int) {
        readBookConfig.textSize = value
    }

    override fun getLetterSpacing(): Float = readBookConfig.letterSpacing

    override fun setLetterSpacing(value: Float) {
        readBookConfig.letterSpacing = value
    }

    override fun getLineSpacingExtra(): Int = readBookConfig.lineSpacingExtra

    override fun setLineSpacingExtra(value: Int) {
        readBookConfig.lineSpacingExtra = value
    }

    override fun getParagraphSpacing(): Int = readBookConfig.paragraphSpacing

    override fun setParagraphSpacing(value: Int) {
        readBookConfig.paragraphSpacing = value
    }

    override fun setParagraphIndent(value: String) {
        readBookConfig.paragraphIndent = value
    }

    override fun getStyleSelect(): Int = readBookConfig.styleSelect

    override fun setStyleSelect(value: Int) {
        readBookConfig.styleSelect = value
    }

    override fun curTextColor(): Int = readBookConfig.config.curTextColor()

    /**
     * Appends a style derived from the current config by ReadConfigDefaults.newStyleFrom and
     * returns its index. For example, with 5 styles the new one gets index 5. The style selection
     * is not changed.
     */
    override fun addStyle(): Int {
        readBookConfig.configList.add(ReadConfigDefaults.newStyleFrom(readBookConfig.config))
        return readBookConfig.configList.lastIndex
    }

    override fun save() {
        readBookConfig.save()
    }
}
