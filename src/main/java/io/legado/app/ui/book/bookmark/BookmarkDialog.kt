/*
 * Shows a modal dialog for editing one bookmark's quoted text and note beneath its chapter name.
 * The two fields edit local Compose state seeded from the bookmark, and nothing leaves the dialog
 * until OK hands a copy with the edited values to onConfirm. The title bar, Cancel and outside
 * dismissal all call onDismiss, so the edits are dropped. A delete button appears only when the
 * caller both enables it and supplies a handler.
 */
package io.legado.app.ui.book.bookmark

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.legado.app.data.entities.Bookmark
import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.component.AppDialogSizes
import io.legado.app.ui.compose.component.AppTextButton
import io.legado.app.ui.compose.component.AppUnderlineTextField
import io.legado.app.ui.compose.component.DialogTitleBar
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.compose.theme.AppTheme

import legado.ui.generated.resources.Res
import legado.ui.generated.resources.bookmark
import legado.ui.generated.resources.bookmark_content
import legado.ui.generated.resources.bookmark_note
import legado.ui.generated.resources.cancel
import legado.ui.generated.resources.delete
import legado.ui.generated.resources.ok

import org.jetbrains.compose.resources.stringResource

/**
 * The dialog never saves, deletes or hides itself. It only reports the user's choice through the
 * callbacks, so the caller must persist the result and stop composing the dialog, even after OK.
 */
@Composable
fun BookmarkDialog(
    bookmark: Bookmark,
    showDelete: Boolean = false,
    onConfirm: (Bookmark) -> Unit,
    onDismiss: () -> Unit,
    onDelete: (() -> Unit)? = null,
) {
    val colors = AppTheme.colors
    val txtDialogTitle = stringResource(Res.string.bookmark)
    val txtLabelBookText = stringResource(Res.string.bookmark_content)
    val txtLabelNote = stringResource(Res.string.bookmark_note)
    val txtDelete = stringResource(Res.string.delete)
    val txtCancel = stringResource(Res.string.cancel)
    val txtPositiveButton = stringResource(Res.string.ok)

    // remember has no key, so this state is seeded only on first composition. If a different
    // bookmark is passed while the dialog stays composed, the fields keep the old text, although
    // the chapter title and the copy made on OK follow the new bookmark.
    var bookText by remember { mutableStateOf(bookmark.bookText) }
    var content by remember { mutableStateOf(bookmark.content) }

    AppDialog(
        onDismissRequest = onDismiss,
        properties = AppDialogSizes.properties(),
    ) {
        Surface(
            modifier = Modifier.appDialogSize(),
            shape = AppTheme.DesignTokens.dialogShape,
            color = colors.fillet,
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                DialogTitleBar(title = txtDialogTitle, onDismiss = onDismiss)

                Text(
                    bookmark.chapterName,
                    modifier = Modifier.padding(horizontal = AppTheme.DesignTokens.spacingDefault),
                    color = colors.primaryText,
                    fontSize = 16.sp
                )

                // The 400 dp height cap with vertical scrolling keeps long quoted text from
                // pushing the button row out of the dialog.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 400.dp)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = AppTheme.DesignTokens.spacingDefault),
                ) {
                    AppUnderlineTextField(
                        value = bookText,
                        onValueChange = { bookText = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = txtLabelBookText,
                    )
                    AppUnderlineTextField(
                        value = content,
                        onValueChange = { content = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = txtLabelNote,
                    )
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = AppTheme.DesignTokens.spacingDefault),
                ) {
                    // Both conditions are needed. With showDelete true but onDelete null no button
                    // is drawn, and the check lets the click lambda call onDelete without a null
                    // test.
                    if (showDelete && onDelete != null) {
                        AppTextButton(text = txtDelete, color = AppTheme.DesignTokens.arcoBlue6, onClick = { onDelete() })
                    }
                    // The weighted spacer takes all free width, so Cancel and OK sit at the right
                    // end while Delete, when present, stays at the left.
                    Spacer(Modifier.weight(1f))
                    AppTextButton(text = txtCancel, color = colors.secondaryText, onClick = { onDismiss() })
                    // copy keeps every other field of the passed bookmark and replaces only
                    // bookText and content. The bookmark instance given to the dialog is not
                    // modified.
                    AppTextButton(text = txtPositiveButton, color = AppTheme.DesignTokens.arcoBlue6, onClick = {
                        onConfirm(bookmark.copy(bookText = bookText, content = content))
                    })
                }
            }
        }
    }
}
