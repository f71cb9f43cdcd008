/*
 * Shows the help dialog by passing the localized help title and the markdown path
 * web/help/md/<mdName>.md to MdDocDialog.
 */
package io.legado.app.ui.widget.dialog

import androidx.compose.runtime.Composable
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.help
import org.jetbrains.compose.resources.stringResource

@Composable
fun HelpDialog(mdName: String, onDismiss: () -> Unit) {
    MdDocDialog(
        title = stringResource(Res.string.help),
        assetPath = "web/help/md/$mdName.md",
        onDismiss = onDismiss,
    )
}
