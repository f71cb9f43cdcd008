/*
 * The read-aloud settings dialog: speech rate, following the system's rate, and a way to the
 * system's speech settings.
 */
package io.legado.app.ui.route

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.legado.app.help.tts.TtsSettings
import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.component.AppSlider
import io.legado.app.ui.compose.component.AppSwitch
import io.legado.app.ui.compose.component.DialogTitleBar
import io.legado.app.ui.compose.theme.AppTheme
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.read_aloud
import legado.ui.generated.resources.speech_rate
import legado.ui.generated.resources.tts_follow_sys
import legado.ui.generated.resources.tts_settings
import org.jetbrains.compose.resources.stringResource

/**
 * Wraps readAloudConfigDialog in an AppDialog that calls onDismiss when dismissal is requested.
 */
@Composable
fun ReadAloudConfigDialogHost(onDismiss: () -> Unit) {
    AppDialog(onDismissRequest = onDismiss) { ComposableSingletonsReadAloudConfigDialogKt.readAloudConfigDialog() }
}

@Composable
fun ReadAloudConfigContent(onOpenTtsSettings: () -> Unit) {
    val c = AppTheme.colors
    // The rate is held as an integer in tenths because the slider works on integers. speechRate
    // 1.5 becomes 15 and is shown as "1.5". toInt truncates, so 1.57 also becomes 15.
    var rate by remember { mutableStateOf((TtsSettings.speechRate * 10).toInt()) }
    // Both values are copied from TtsSettings once. The switch then writes every change straight
    // back to TtsSettings.
    var follow by remember { mutableStateOf(TtsSettings.followSys) }
    Column(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        DialogTitleBar(stringResource(Res.string.read_aloud))
        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(Res.string.tts_follow_sys), Modifier.weight(1f), color = c.primaryText)
            AppSwitch(follow, { follow = it; TtsSettings.followSys = it })
        }
        // The rate text and slider are hidden while the system rate is followed.
        if (!follow) {
            Text(stringResource(Res.string.speech_rate) + "  ${rate / 10f}", Modifier.padding(16.dp, 8.dp), color = c.primaryText)
            // The range goes up to 30, which is 3.0. The first callback only updates local state;
            // the last one writes rate / 10f to TtsSettings, so 12 is saved as 1.2.
            AppSlider(rate, 30, { rate = it }, Modifier.padding(horizontal = 16.dp), 5, { TtsSettings.speechRate = rate / 10f })
        }
        // This button only calls onOpenTtsSettings; the caller decides what opens.
        TextButton(onOpenTtsSettings, Modifier.padding(horizontal = 8.dp)) { Text(stringResource(Res.string.tts_settings), color = c.accent) }
    }
}
