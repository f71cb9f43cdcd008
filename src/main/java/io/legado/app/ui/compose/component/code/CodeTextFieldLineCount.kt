/*
 * Keeps a running line count by watching text snapshots and adding each change's newline delta
 * instead of recounting the whole text.
 */
package io.legado.app.ui.compose.component.code

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

// Keeps the line count in sync by applying the newline delta between the last seen text and the new text.
internal suspend fun collectLineCount(
    value: TextFieldState,
    lastLineCountText: MutableState<String>,
    lineCount: MutableIntState,
    hasNewline: MutableState<Boolean>
) {
    snapshotFlow { value.text.toString() }
        .collect { newText ->
            if (newText != lastLineCountText.value) {
                val delta = newlineDelta(lastLineCountText.value, newText)
                lineCount.intValue = lineCount.intValue + delta
                // A flag raised by any line growth stays set while more than one line remains and
                // clears only at one line or fewer.
                if (delta > 0) {
                    hasNewline.value = true
                } else if (lineCount.intValue <= 1) {
                    hasNewline.value = false
                }
                // Updating the baseline last makes the next delta measure against this text.
                lastLineCountText.value = newText
            }
        }
}
