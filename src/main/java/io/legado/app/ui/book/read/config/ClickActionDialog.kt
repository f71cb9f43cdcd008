/*
 * Picks the action of each of the nine tap regions of the screen (a 3×3 grid); OK saves them.
 */
package io.legado.app.ui.book.read.config

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.clickable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.ui.book.manga.ClickActionConfig
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.compose.component.AppDropdownMenu
import io.legado.app.ui.compose.theme.AppTheme

@Composable
fun ClickActionDialog(config: ClickActionConfig, onSave: (ClickActionConfig) -> Unit, onDismiss: () -> Unit) {
    // Holds an edited copy of the nine actions, keyed by config so that a new config passed in
    // drops any edits. Each pick replaces the whole list rather than changing it in place, so
    // Compose sees the change and redraws the cell labels.
    var actions by remember(config) { mutableStateOf(config.actions) }
    // OK builds a fresh config from the edited list and then closes the dialog. Cancel and outside
    // dismissal only close it, so the edits are lost.
    AppAlertDialog(
        onDismiss = onDismiss, title = "Tap regions",
        confirmButton = AlertButton("OK") { onSave(ClickActionConfig(actions)); onDismiss() },
        dismissButton = AlertButton("Cancel", onClick = onDismiss),
    ) {
        Column {
            for (row in 0..2) Row {
                for (col in 0..2) {
                    // The grid cell maps to its list index row by row; for example, row 1, column
                    // 2 (middle row, right cell) is 1 × 3 + 2 = 5.
                    val i = row * 3 + col
                    // Remembered inside the loop, so each of the nine cells keeps its own
                    // menu-open flag.
                    var open by remember { mutableStateOf(false) }
                    Box(Modifier.size(96.dp, 64.dp).border(1.dp, AppTheme.colors.secondaryText).clickable { open = true }, Alignment.Center) {
                        // ACTIONS maps an action to its label; an action with no entry shows an
                        // empty cell.
                        Text(ClickActionConfig.ACTIONS[actions[i]] ?: "", color = AppTheme.colors.primaryText, fontSize = 13.sp)
                        AppDropdownMenu(open, { open = false }) {
                            ClickActionConfig.ACTIONS.forEach { (action, label) ->
                                DropdownMenuItem({ open = false; actions = actions.toMutableList().also { it[i] = action } }) { Text(label) }
                            }
                        }
                    }
                }
            }
        }
    }
}
