/*
 * The app log: the latest log entries, newest first; a tap shows an entry with its stack trace.
 */
package io.legado.app.ui.about

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import io.legado.app.constant.AppLog
import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.component.AppTextButton
import io.legado.app.ui.compose.component.DialogTitleBar
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.widget.dialog.TextDialog
import io.legado.app.utils.formatTimeOfDay

/**
 * Collects AppLog.logs as Compose state, so the list recomposes whenever the flow emits. A tap
 * stores an entry in open, and a non-null open shows a separate TextDialog on top of this one.
 */
@Composable
fun AppLogDialog(onDismiss: () -> Unit) {
    val logs by AppLog.logs.collectAsState()
    // Null means no detail dialog is shown. A row tap sets it, and the detail dialog's dismiss
    // callback resets it to null.
    var open by remember { mutableStateOf<AppLog.Entry?>(null) }
    AppDialog(onDismissRequest = onDismiss) {
        Surface(Modifier.appDialogSize(), AppTheme.DesignTokens.shapeDefault, AppTheme.colors.fillet) {
            Column {
                // Clear only calls AppLog.clear. The list changes only through the collected logs
                // flow, never through local state.
                DialogTitleBar("App log", onClose = onDismiss) { AppTextButton("Clear", onClick = AppLog::clear) }
                // The empty message sits above the LazyColumn, which is still composed but has no
                // rows.
                if (logs.isEmpty()) Text("No log entries", Modifier.padding(AppTheme.DesignTokens.spacingLg), AppTheme.colors.secondaryText)
                LazyColumn {
                    // Each row shows the time of day, two spaces and the message, cut to two lines
                    // with an ellipsis. The detail dialog shows the full text.
                    items(logs) { e ->
                        Text(
                            "${e.time.formatTimeOfDay()}  ${e.message}",
                            Modifier.fillMaxWidth().clickable { open = e }.padding(AppTheme.DesignTokens.spacingDefault),
                            AppTheme.colors.primaryText, 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
    // The body is the message, then a blank line and the stack trace when there is a throwable.
    // With no throwable it is the message alone. The call sits outside AppDialog, so it opens as
    // its own dialog.
    open?.let { e -> TextDialog(e.time.formatTimeOfDay(), e.message + (e.throwable?.let { "\n\n" + it.stackTraceToString() } ?: ""), { open = null }) }
}
