/*
 * Auto-page controls as the auto-page panel drives them, and the Chinese conversion choice.
 */
package io.legado.app.ui.book.read.config

import androidx.compose.runtime.Composable
import io.legado.app.ui.compose.component.AppSelectorDialog

/** Seconds per page of auto paging. */
interface AutoReadController {
    var autoReadSpeed: Int
}

interface AutoReadActions {
    fun openChapterList()
    fun showMenuBar()
    fun autoPageStop()
    fun showReadStyle()
    fun upTtsSpeechRate()
}

val chineseConverterNames = listOf("Off", "Simplified to traditional", "Traditional to simplified")

@Composable
fun ChineseConverterSelectorDialog(type: Int, onSelect: (Int) -> Unit, onDismiss: () -> Unit) {
    AppSelectorDialog(onDismiss, "Chinese conversion (now ${chineseConverterNames.getOrElse(type) { "?" }})", chineseConverterNames, onSelect)
}
