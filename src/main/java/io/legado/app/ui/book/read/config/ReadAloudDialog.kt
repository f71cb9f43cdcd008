/*
 * The read-aloud panel shown over the reader menu: play/pause, stop, chapter and paragraph skips,
 * the sleep timer, the speech rate (or the system's), and chapter list, menu, background and
 * settings buttons. Sliders report their value when released.
 */
package io.legado.app.ui.book.read.config

import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Stop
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
    // Keyed by timerMinute, so a new value from the caller resets the slider. While the user
    // drags, only this local value changes.
    var timer by remember(timerMinute) { mutableIntStateOf(timerMinute) }
    // Kept in tenths as an Int so the slider moves in whole steps; for example, a speech rate of
    // 1.5 becomes 15.
    var rate by remember { mutableIntStateOf((speechRate * 10).toInt()) }
    // Stored as 0 or 1; the switch reads it as follow == 1.
    var follow by remember { mutableIntStateOf(if (followSys) 1 else 0) }
    AppBottomSheetDialog(onDismissRequest = onDismiss) {
        Surface(Modifier.fillMaxWidth(), AppTheme.DesignTokens.shapeDefault, c.fillet) {
            Column(Modifier.fillMaxWidth().padding(AppTheme.DesignTokens.spacingDefault)) {
                // Six transport buttons in this order: previous paragraph, previous chapter,
                // play/pause, stop, next chapter and next paragraph. The play/pause icon follows
                // playing, but the same onPlayPause runs in both states.
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly, Alignment.CenterVertically) {
                    listOf(
                        Icons.Filled.FastRewind to onPrevParagraph, Icons.Filled.SkipPrevious to onPrevChapter,
                        (if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow) to onPlayPause, Icons.Filled.Stop to onStop,
                        Icons.Filled.SkipNext to onNextChapter, Icons.Filled.FastForward to onNextParagraph,
                    ).forEach { (icon, act) ->
                        IconButton(act) { Icon(icon, null, Modifier.size(28.dp), tint = c.primaryText) }
                    }
                }
                // Formatted from the local timer, so the label follows the slider during a drag,
                // before onTimer has run.
                Label(stringResource(Res.string.read_aloud_timer, timer))
                // 180 is passed as the slider's upper value. onTimer is called once, on release,
                // with the last dragged value.
                AppSlider(timer, 180, { timer = it }, Modifier.fillMaxWidth(), onValueChangeFinished = { onTimer(timer) })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Shows the tenths as a decimal; for example, a rate of 12 reads "1.2".
                    Label(stringResource(Res.string.speech_rate) + "  ${rate / 10f}", Modifier.weight(1f))
                    Text(stringResource(Res.string.tts_follow_sys), color = c.secondaryText, fontSize = 12.sp)
                    // The local flag flips before the callback runs, so the rate slider hides or
                    // shows at once without waiting for the caller to pass a new followSys.
                    AppSwitch(follow == 1, { follow = if (it) 1 else 0; onFollowSys(it) })
                }
                // Shown only while the system rate is not followed. On release, the rate goes out
                // as rate / 10f; for example, 25 becomes 2.5.
                if (follow == 0) AppSlider(rate, 30, { rate = it }, Modifier.fillMaxWidth(), 5, onValueChangeFinished = { onSpeechRate(rate / 10f) })
                // Four icon-over-label buttons, spread edge to edge.
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), Arrangement.SpaceBetween) {
                    listOf(
                        Triple(Icons.AutoMirrored.Filled.List, Res.string.chapter_list, onChapterList), Triple(Icons.Filled.Menu, Res.string.main_menu, onMainMenu),
                        Triple(Icons.Filled.KeyboardArrowDown, Res.string.to_backstage, onToBackstage), Triple(Icons.Filled.Settings, Res.string.setting, onSettings),
                    ).forEach { (icon, label, act) ->
                        Column(Modifier.clickable(onClick = act).padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(icon, null, Modifier.size(24.dp), tint = c.primaryText)
                            Text(stringResource(label), color = c.primaryText, fontSize = 12.sp, maxLines = 1)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Section caption with 8 dp padding on every side, used for the timer and rate labels.
 */
@Composable
private fun Label(text: String, modifier: Modifier = Modifier) =
    Text(text, modifier.padding(8.dp), color = AppTheme.colors.primaryText, fontSize = 14.sp)
