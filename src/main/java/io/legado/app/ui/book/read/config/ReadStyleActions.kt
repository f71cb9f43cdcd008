/*
 * Declares actions that open font, converter, layout and background-text settings, and report
 * page-animation, config and action-bar changes.
 */
package io.legado.app.ui.book.read.config

import io.legado.app.ui.book.read.ReadConfigChange

interface ReadStyleActions {
    fun showFontSelect()
    fun showChineseConverter()
    fun showLayoutConfig()
    fun showBgTextConfig(index: Int)
    fun onUpPageAnim()
    fun onPostConfig(changes: List<ReadConfigChange>)
    fun onPostActionBarChange()
}
