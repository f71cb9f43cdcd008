/*
 * Adapts ReadStyleActions for the style panel. Font-select and Chinese-converter requests only set
 * their MutableState flags, so whatever observes those states shows the dialogs. Layout and
 * background/text requests go to caller-supplied callbacks, and config changes go out through
 * ReadBookEvents.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableState
import io.legado.app.ui.book.read.ReadBookEvents
import io.legado.app.ui.book.read.ReadConfigChange
import io.legado.app.ui.book.read.config.ReadStyleActions

/** 将样式面板的操作转发到对话框状态与阅读事件。 */
class ReadStyleActionsImpl(
    private val showFont: MutableState<Boolean>,
    private val showChinese: MutableState<Boolean>,
    private val onShowLayoutConfig: () -> Unit,
    private val onShowBgTextConfig: (index: Int) -> Unit,
) : ReadStyleActions {
    /**
     * This class only ever sets the flag to true and never clears it.
     */
    override fun showFontSelect() {
        showFont.value = true
    }

    override fun showChineseConverter() {
        showChinese.value = true
    }

    override fun showLayoutConfig() = onShowLayoutConfig()

    override fun showBgTextConfig(index: Int) = onShowBgTextConfig(index)

    override fun onUpPageAnim() {
        // A page-animation change is posted together with LOAD_CONTENT in a single postConfig
        // call.
        ReadBookEvents.postConfig(ReadConfigChange.PAGE_ANIM, ReadConfigChange.LOAD_CONTENT)
    }

    override fun onPostConfig(changes: List<ReadConfigChange>) {
        ReadBookEvents.postConfig(changes)
    }

    override fun onPostActionBarChange() {
        ReadBookEvents.postActionBarChange()
    }
}
