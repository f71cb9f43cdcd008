/*
 * Shows a code string in a dialog, either as read-only highlighted, selectable text or as an
 * editable field with a keyboard toolbar and an optional save button. CodeDialog only supplies the
 * dialog window and a rounded, sized surface, then hands every argument to CodeDialogContent. The
 * content builds one editor state, one syntax and one search-highlight state, and gives them to
 * whichever mode is active. In edit mode the field, the toolbar's insert, undo, redo and search,
 * and the save button all work on that same editor state.
 */
package io.legado.app.ui.widget.dialog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.ui.compose.SelectableText
import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.component.AppDialogSizes
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.compose.component.DialogTitleBar
import io.legado.app.ui.compose.component.code.CodeEditorSearchTarget
import io.legado.app.ui.compose.component.code.CodeSearchHighlightState
import io.legado.app.ui.compose.component.code.CodeTextField
import io.legado.app.ui.compose.component.code.KeyboardToolbar
import io.legado.app.ui.compose.component.code.KeyboardToolbarState
import io.legado.app.ui.compose.component.code.rememberCodeEditorState
import io.legado.app.ui.compose.component.code.rememberFullCodeSyntax
import io.legado.app.ui.compose.component.code.rememberHighlightedCode
import io.legado.app.ui.compose.theme.AppTheme
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.action_save
import legado.ui.generated.resources.code_view
import legado.ui.generated.resources.ic_save
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

@Composable
fun CodeDialogContent(
    code: String,
    disableEdit: Boolean,
    onDismiss: () -> Unit,
    onSave: ((String) -> Unit)? = null,
    onShowKeyboardConfig: () -> Unit = {}
) {
    val colors = AppTheme.colors
    // Only read-only mode gets a heading; in edit mode the title bar shows an empty title.
    val title = if (disableEdit) stringResource(Res.string.code_view) else ""
    val actionSave = stringResource(Res.string.action_save)

    val syntax = rememberFullCodeSyntax()
    // The editor is seeded from the incoming code, which fills both arguments.
    val editor = rememberCodeEditorState(code, code)
    // Kept for the life of the composable and shared by the text field and the search target, so
    // matches found through the toolbar search are highlighted in the field.
    val searchHighlight = remember { CodeSearchHighlightState() }
    val focusManager = LocalFocusManager.current

    Column(modifier = Modifier.fillMaxWidth()) {
        DialogTitleBar(
            title = title,
            onClose = onDismiss
        ) {
            // The save button appears only when editing is allowed and a callback was given, so a
            // read-only dialog never offers saving.
            if (!disableEdit && onSave != null) {
                // The text is read when the button is clicked, so the callback gets the edited
                // text, not the original code argument.
                val onClick = remember(onSave, editor) { { onSave.invoke(editor.value.text) } }
                IconButton(onClick = onClick) {
                    Icon(
                        painter = painterResource(Res.drawable.ic_save),
                        contentDescription = actionSave,
                        tint = colors.primaryText
                    )
                }
            }
        }
        // Read-only mode highlights the original code argument rather than the editor's text, and
        // caps its height at 480dp.
        if (disableEdit) {
            val highlighted = rememberHighlightedCode(code, syntax)
            SelectableText(
                text = highlighted,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 480.dp),
                color = colors.primaryText,
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace
            )
        } else {
            // Same 480dp cap as read-only mode, but scrolling happens inside the cap, and line
            // numbers are hidden.
            CodeTextField(
                textFieldState = editor.textFieldState,
                syntax = syntax,
                inputTransformation = editor.inputTransformation,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 480.dp)
                    .verticalScroll(rememberScrollState()),
                showLineNumbers = false,
                fontSize = 13.sp,
                searchHighlight = searchHighlight
            )
            // Each toolbar callback is remembered against the editor, so KeyboardToolbar receives
            // the same lambda instances across recompositions while the editor is unchanged.
            val toolbarState = remember { KeyboardToolbarState() }
            val onInsert = remember(editor) { { text: String -> editor.insertAtCursor(text) } }
            val onUndo = remember(editor) { { editor.undo() } }
            val onRedo = remember(editor) { { editor.redo() } }
            // Factory creating the search target on demand
            val searchTarget = remember(editor, focusManager) {
                {
                    // Each target is built on the shared editor and highlight state, with a
                    // callback that clears focus through the dialog's focus manager.
                    CodeEditorSearchTarget(editor, searchHighlight) { focusManager.clearFocus() }
                }
            }
            KeyboardToolbar(
                state = toolbarState,
                onInsert = onInsert,
                onUndo = onUndo,
                onRedo = onRedo,
                onShowKeyboardConfig = onShowKeyboardConfig,
                searchTarget = searchTarget
            )
        }
    }
}

@Composable
fun CodeDialog(
    code: String,
    disableEdit: Boolean,
    onDismiss: () -> Unit,
    onSave: ((String) -> Unit)? = null,
    onShowKeyboardConfig: () -> Unit = {}
) {
    // Back press and outside taps both dismiss, and both go to the same onDismiss used by the
    // title bar's close button.
    AppDialog(
        onDismissRequest = onDismiss,
        properties = AppDialogSizes.properties(dismissOnBackPress = true, dismissOnClickOutside = true)
    ) {
        Surface(
            shape = AppTheme.DesignTokens.dialogShape,
            color = AppTheme.colors.fillet,
            modifier = Modifier.appDialogSize()
        ) {
            // Arguments are passed by position, in the same order as both functions' parameter
            // lists.
            CodeDialogContent(code, disableEdit, onDismiss, onSave, onShowKeyboardConfig)
        }
    }
}
