/*
 * Shows crash log entries in a dialog where each entry can be opened in a text viewer or shared.
 * CrashLogsDialog only supplies the dialog window and surface, and CrashLogsDialogContent draws
 * the title bar and list. The caller owns the list and performs the clear, read and share actions
 * through the callbacks. The only local state is which log is open: a tap asks onReadFile for the
 * text, and its reply opens a TextDialog.
 */
package io.legado.app.ui.about

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.component.AppDialogSizes
import io.legado.app.ui.compose.component.AppTextButton
import io.legado.app.ui.compose.component.DialogTitleBar
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.widget.dialog.TextDialog
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.clear
import legado.ui.generated.resources.crash_log
import org.jetbrains.compose.resources.stringResource

@Composable
internal fun CrashLogsDialogContent(
    logs: List<CrashLogItem>,
    onDismiss: () -> Unit,
    onClear: () -> Unit,
    onReadFile: (CrashLogItem, (String) -> Unit) -> Unit,
    onShare: (CrashLogItem) -> Unit
) {
    val colors = AppTheme.colors
    // Holds the file name and text of the open log; null means no viewer is shown. Because it is
    // remembered, it survives recomposition while the dialog stays open.
    var fileContent by remember { mutableStateOf<Pair<String, String>?>(null) }

    Column(modifier = Modifier.fillMaxWidth()) {
        DialogTitleBar(
            title = stringResource(Res.string.crash_log),
            onClose = onDismiss,
            action = {
                AppTextButton(
                    text = stringResource(Res.string.clear),
                    onClick = { onClear() }
                )
            }
        )
        // weight(1f) gives the list only the height left under the title bar, so the bar stays
        // fixed while the list scrolls.
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // The file name is the item key, so names in logs must be unique.
            items(logs, key = { it.name }) { file ->
                Text(
                    text = file.name,
                    modifier = Modifier.fillMaxWidth().combinedClickable(
                        onClick = {
                            onReadFile(file) { content ->
                                fileContent = file.name to content
                            }
                        },
                        onLongClick = {
                            onShare(file)
                        }
                    ).padding(AppTheme.DesignTokens.spacingDefault),
                    color = colors.primaryText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }

    // Placed after the Column so the viewer draws above the list. Dismissing it sets the state
    // back to null, which closes it.
    fileContent?.let { (title, message) ->
        TextDialog(
            title = title,
            message = message,
            onDismiss = { fileContent = null },
        )
    }
}

/**
 * Wraps the content in an app-sized dialog surface and passes every callback through unchanged.
 */
@Composable
fun CrashLogsDialog(
    logs: List<CrashLogItem>,
    onDismiss: () -> Unit,
    onClear: () -> Unit,
    onReadFile: (CrashLogItem, (String) -> Unit) -> Unit,
    onShare: (CrashLogItem) -> Unit
) {
    val colors = AppTheme.colors
    AppDialog(
        onDismiss = onDismiss,
        properties = AppDialogSizes.properties()
    ) {
        Surface(
            modifier = Modifier.appDialogSize(),
            shape = AppTheme.DesignTokens.shapeDefault,
            color = colors.fillet
        ) {
            CrashLogsDialogContent(logs, onDismiss, onClear, onReadFile, onShare)
        }
    }
}
