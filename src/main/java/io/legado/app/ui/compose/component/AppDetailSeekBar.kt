/*
 * A titled slider row with step buttons and the value as text; progress runs offset..maxProgress.
 */
package io.legado.app.ui.compose.component

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller owns progress and receives every change, from the buttons or the slider, through
 * onProgressChange.
 */
@Composable
fun AppDetailSeekBar(
    title: String,
    progress: Int,
    maxProgress: Int,
    onProgressChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    offset: Int = 0,
    primaryColor: Color,
    progressText: (Int) -> String = { it.toString() },
) {
    // Steps by one and clamps into offset..maxProgress, calling back only when the value actually
    // changes. For example, pressing plus at maxProgress does nothing. offset must not exceed
    // maxProgress, or coerceIn throws.
    fun step(d: Int) = (progress + d).coerceIn(offset, maxProgress).let { if (it != progress) onProgressChange(it) }
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.widthIn(min = 64.dp), color = primaryColor, fontSize = 14.sp)
        IconButton(onClick = { step(-1) }) { Icon(Icons.Filled.Remove, null, tint = primaryColor) }
        // The slider gets a clamped value, so an out-of-range progress sits at the nearest end,
        // while the text on the right shows the raw progress.
        AppSlider(progress.coerceIn(offset, maxProgress), maxProgress, onProgressChange, Modifier.weight(1f), offset)
        IconButton(onClick = { step(1) }) { Icon(Icons.Filled.Add, null, tint = primaryColor) }
        // progressText only formats the label and does not change the value passed to callbacks.
        Text(progressText(progress), Modifier.widthIn(min = 36.dp), color = primaryColor, fontSize = 14.sp)
    }
}
