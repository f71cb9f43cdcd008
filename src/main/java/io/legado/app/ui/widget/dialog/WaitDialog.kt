/*
 * A small modal with a spinner and a message, shown while [show] is true; back or an outside
 * click dismisses it.
 */
package io.legado.app.ui.widget.dialog

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.theme.AppTheme

/**
 * Returns before composing anything while show is false, so the caller hides the dialog through
 * that flag; onDismissRequest defaults to a no-op, so the caller has to clear show in it for back
 * or an outside click to close the dialog.
 */
@Composable
fun WaitDialog(show: Boolean, message: String = "", onDismissRequest: () -> Unit = {}) {
    if (!show) return
    val c = AppTheme.colors
    AppDialog(onDismissRequest = onDismissRequest) {
        // Width stays between 200 and 400 dp, however long the message is.
        Surface(Modifier.widthIn(min = 200.dp, max = 400.dp), AppTheme.DesignTokens.dialogShape, c.fillet) {
            Row(Modifier.padding(AppTheme.DesignTokens.spacingXl), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(28.dp), color = c.accent, strokeWidth = 3.dp)
                // An empty message shows the spinner alone, with no text and no start padding.
                if (message.isNotEmpty()) {
                    Text(message, Modifier.padding(start = AppTheme.DesignTokens.spacingLg), color = c.primaryText)
                }
            }
        }
    }
}
