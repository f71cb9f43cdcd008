/*
 * Shows the help dialog by passing the localized help title and the markdown path
 * web/help/md/<fileName>.md to MdDocDialog.
 */
package io.legado.app.ui.widget.dialog

import androidx.compose.runtime.Composable
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.help
import org.jetbrains.compose.resources.stringResource

@Composable
fun HelpDialog(fileName: String, onDismiss: () -> Unit) {
    MdDocDialog(
        title = stringResource(Res.string.help),
        resourcePath = "web/help/md/$fileName.md",
        onDismiss = onDismiss,
    )
}
