/*
 * Shows a word-lookup dialog whose themed surface stacks a title bar above the dictionary content
 * for the given word. The host owns the view model and passes it to DictDialogContent, and both an
 * outside dismiss request and the title bar's close button call onDismiss.
 */
package io.legado.app.ui.dict

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier

import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.component.AppDialogSizes
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.compose.component.DialogTitleBar
import io.legado.app.ui.compose.theme.AppTheme

import legado.ui.generated.resources.Res
import legado.ui.generated.resources.lookup_word

import org.jetbrains.compose.resources.stringResource

@Composable
fun DictDialogHost(word: String, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on word, so a new word builds a fresh view model; it uses the composition's scope,
    // which is cancelled when this host leaves composition.
    val viewModel = remember(word) { DictViewModelShared(scope) }
    AppDialog(
        onDismissRequest = onDismiss,
        sizes = AppDialogSizes.properties()
    ) {
        AppTheme {
            Surface(
                modifier = Modifier.appDialogSize(),
                shape = AppTheme.DesignTokens.dialogShape,
                color = AppTheme.colors.fillet,
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    DialogTitleBar(
                        title = stringResource(Res.string.lookup_word),
                        onClose = onDismiss,
                    )
                    // The content gets the word and the remembered view model, and fills the
                    // column width below the title bar.
                    DictDialogContent(
                        word,
                        viewModel,
                        Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}
