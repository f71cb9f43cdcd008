/*
 * Auto-page controls as the auto-page panel drives them, the Chinese conversion choice, and the
 * read-aloud panel under its route name.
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

/** The read-aloud panel under the name the reader route calls it by. */
@Composable
fun ReadAloudDialog(
    playing: Boolean, timerMinute: Int, speechRate: Float, followSys: Boolean,
    onPlayPause: () -> Unit, onStop: () -> Unit, onPrevChapter: () -> Unit, onNextChapter: () -> Unit,
    onPrevParagraph: () -> Unit, onNextParagraph: () -> Unit, onTimer: (Int) -> Unit, onSpeechRate: (Float) -> Unit,
    onFollowSys: (Boolean) -> Unit, onChapterList: () -> Unit, onMainMenu: () -> Unit, onToBackstage: () -> Unit,
    onSettings: () -> Unit, onDismiss: () -> Unit,
) = ReadAloudPanelDialog(
    playing, timerMinute, speechRate, followSys, onPlayPause, onStop, onPrevChapter, onNextChapter, onPrevParagraph,
    onNextParagraph, onTimer, onSpeechRate, onFollowSys, onChapterList, onMainMenu, onToBackstage, onSettings, onDismiss,
)
