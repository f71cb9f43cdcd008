/*
 * The read-aloud panel shown over the reader menu: play/pause, stop, chapter and paragraph skips,
 * the sleep timer, the speech rate (or the system's), and chapter list, menu, background and
 * settings buttons. Sliders report their value when released.
 */
package io.legado.app.ui.book.read.config

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.ui.compose.component.AppBottomSheetDialog
import io.legado.app.ui.compose.component.AppSlider
import io.legado.app.ui.compose.component.AppSwitch
import io.legado.app.ui.compose.platform.rememberPainter
import io.legado.app.ui.compose.theme.AppTheme
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.chapter_list
import legado.ui.generated.resources.main_menu
import legado.ui.generated.resources.read_aloud_timer
import legado.ui.generated.resources.setting
import legado.ui.generated.resources.speech_rate
import legado.ui.generated.resources.to_backstage
import legado.ui.generated.resources.tts_follow_sys
import org.jetbrains.compose.resources.stringResource

@Composable
fun ReadAloudDialog(
    playing: Boolean,
    timerMinute: Int,
    speechRate: Float,
    followSys: Boolean,
    onPlayPause: () -> Unit,
    onStop: () -> Unit,
    onPrevChapter: () -> Unit,
    onNextChapter: () -> Unit,
    onPrevParagraph: () -> Unit,
    onNextParagraph: () -> Unit,
    onTimer: (Int) -> Unit,
    onSpeechRate: (Float) -> Unit,
    onFollowSys: (Boolean) -> Unit,
    onChapterList: () -> Unit,
    onMainMenu: () -> Unit,
    onToBackstage: () -> Unit,
    onSettings: () -> Unit,
    onDismiss: () -> Unit,
) {
    val c = AppTheme.colors
    var timer by remember(timerMinute) { mutableIntStateOf(timerMinute) }
    var rate by remember { mutableIntStateOf((speechRate * 10).toInt()) }
    var follow by remember { mutableIntStateOf(if (followSys) 1 else 0) }
    AppBottomSheetDialog(onDismissRequest = onDismiss) {
        Surface(Modifier.fillMaxWidth(), AppTheme.DesignTokens.shapeDefault, c.fillet) {
            Column(Modifier.fillMaxWidth().padding(AppTheme.DesignTokens.spacingDefault)) {
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly, Alignment.CenterVertically) {
                    listOf(
                        "ic_arrow_back" to onPrevParagraph, "ic_skip_previous" to onPrevChapter,
                        (if (playing) "ic_pause_24dp" else "ic_play_24dp") to onPlayPause, "ic_stop_black_24dp" to onStop,
                        "ic_skip_next" to onNextChapter, "ic_arrow_forward" to onNextParagraph,
                    ).forEach { (icon, act) ->
                        IconButton(act) { Icon(rememberPainter(icon), null, Modifier.size(28.dp), tint = c.primaryText) }
                    }
                }
                Label(stringResource(Res.string.read_aloud_timer, timer))
                AppSlider(timer, 180, { timer = it }, Modifier.fillMaxWidth(), onValueChangeFinished = { onTimer(timer) })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Label(stringResource(Res.string.speech_rate) + "  ${rate / 10f}", Modifier.weight(1f))
                    Text(stringResource(Res.string.tts_follow_sys), color = c.secondaryText, fontSize = 12.sp)
                    AppSwitch(follow == 1, { follow = if (it) 1 else 0; onFollowSys(it) })
                }
                if (follow == 0) AppSlider(rate, 30, { rate = it }, Modifier.fillMaxWidth(), 5, onValueChangeFinished = { onSpeechRate(rate / 10f) })
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), Arrangement.SpaceBetween) {
                    ReadMenuIconButton("ic_toc", stringResource(Res.string.chapter_list), c.primaryText, onChapterList)
                    ReadMenuIconButton("ic_menu", stringResource(Res.string.main_menu), c.primaryText, onMainMenu)
                    ReadMenuIconButton("ic_arrow_down", stringResource(Res.string.to_backstage), c.primaryText, onToBackstage)
                    ReadMenuIconButton("ic_settings", stringResource(Res.string.setting), c.primaryText, onSettings)
                }
            }
        }
    }
}

@Composable
private fun Label(text: String, modifier: Modifier = Modifier) =
    Text(text, modifier.padding(8.dp), color = AppTheme.colors.primaryText, fontSize = 14.sp)
