/*
 * Shows a dialog where a chapter's body text can be edited and saved, with an optional nested
 * dialog for renaming the chapter. The caller supplies the initial title and text, callbacks for
 * saving, closing, resetting, copying and renaming, and optionally a suspending loader that
 * fetches the text. Local Compose state holds the title, the edited text and a loading flag, and
 * one coroutine job at a time runs the loader. The loader runs once when the dialog first appears
 * and again on reset with its cache bypassed. Saving hands the edited text to the caller and then
 * closes the dialog.
 */
package io.legado.app.ui.book.read

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import io.legado.app.constant.AppLog
import io.legado.app.help.toast.Toasters
import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.component.AppDialogSizes
import io.legado.app.ui.compose.component.AppTextField
import io.legado.app.ui.compose.component.DialogTitleBar
import io.legado.app.ui.compose.component.OverflowMenu
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.compose.theme.AppTheme.DesignTokens
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.action_save
import legado.ui.generated.resources.cancel
import legado.ui.generated.resources.content_edit_copy_all
import legado.ui.generated.resources.content_edit_copy_success
import legado.ui.generated.resources.content_edit_reset
import legado.ui.generated.resources.edit
import legado.ui.generated.resources.ic_save
import legado.ui.generated.resources.loading_error
import legado.ui.generated.resources.ok
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import java.util.concurrent.CancellationException

@Composable
fun ContentEditDialog(
    chapterName: String,
    content: String,
    onSubmit: (String) -> Unit,
    onDismiss: () -> Unit,
    onReset: (() -> Unit)? = null,
    contentLoader: (suspend (resetCache: Boolean) -> String?)? = null,
    clipTextSink: ((String) -> Unit)? = null,
    onRenameChapter: ((String) -> Unit)? = null
) {
    val colors = AppTheme.colors
    val saveDesc = stringResource(Res.string.action_save)
    val resetText = stringResource(Res.string.content_edit_reset)
    val copyText = stringResource(Res.string.content_edit_copy_all)
    val copySuccess = stringResource(Res.string.content_edit_copy_success)
    val cancelText = stringResource(Res.string.cancel)
    val okText = stringResource(Res.string.ok)
    val editTitle = stringResource(Res.string.edit)
    val loadErrorText = stringResource(Res.string.loading_error)
    // Keyed on chapterName, so a new name from the caller replaces any local rename. This also
    // happens after the title was changed through the rename dialog.
    var titleState by remember(chapterName) { mutableStateOf(chapterName) }
    var showTitleEdit by remember { mutableStateOf(false) }
    // Set only once here. The title bar's edit action copies the current title into it each time,
    // so the rename field never opens with a stale draft.
    var titleEditState by remember { mutableStateOf(titleState) }
    // Keyed on content, so a new content argument throws away unsaved edits and starts from the
    // caller's text.
    var contentState by remember(content) { mutableStateOf(content) }
    // Starts true whenever a loader exists, so the spinner shows before the first load has even
    // been launched.
    var loading by remember { mutableStateOf(contentLoader != null) }
    val scope = rememberCoroutineScope()
    // Holds the most recent load so a new load can cancel it. At most one load writes contentState
    // at a time.
    var loadJob by remember { mutableStateOf<Job?>(null) }

    // Each call replaces loadJob at once, and the new coroutine first cancels and waits for the
    // previous one. Because of that wait, the old job's finally block clears loading before the
    // new job sets it true again. The old job also cannot overwrite contentState after the new one
    // starts. Without a loader this does nothing, and afterLoaded is not called.
    fun loadContent(resetCache: Boolean, afterLoaded: (() -> Unit)? = null) {
        val loader = contentLoader ?: return
        val previous = loadJob
        loadJob = scope.launch {
            previous?.cancelAndJoin()
            try {
                loading = true
                // A null result becomes an empty string, which clears the editor. Save then
                // refuses to submit until text is typed.
                contentState = loader(resetCache).orEmpty()
                // Runs only after the text was assigned without an exception. A failed or
                // cancelled load never calls it.
                afterLoaded?.invoke()
            } catch (e: CancellationException) {
                // Cancellation is rethrown rather than reported, so replacing a load shows no
                // error toast or log entry.
                throw e
            } catch (e: Throwable) {
                // Falls back to toString when the exception has no message, so the toast and log
                // always carry some detail.
                val message = e.message ?: e.toString()
                AppLog.put("编辑正文加载失败\n$message", e)
                Toasters.get().toast("$loadErrorText\n$message")
            } finally {
                // Runs on success, failure and cancellation alike, so the spinner never stays up
                // after a job ends.
                loading = false
            }
        }
    }

    // With a loader, reset reloads with resetCache = true and calls onReset only once the fresh
    // text has arrived. Without a loader it just calls onReset, and any new text must come back
    // through the content argument.
    fun resetContent() {
        if (contentLoader == null) {
            onReset?.invoke()
        } else {
            loadContent(resetCache = true, afterLoaded = onReset)
        }
    }

    // Empty text is never submitted and the dialog stays open. Otherwise the text goes to onSubmit
    // before onDismiss, so the caller gets the text before it closes the dialog. The title is not
    // part of the save; renaming goes only through onRenameChapter.
    fun save() {
        val text = contentState
        if (text.isEmpty()) return
        onSubmit(text)
        onDismiss()
    }

    LaunchedEffect(chapterName) {
        titleState = chapterName
    }

    LaunchedEffect(content) {
        contentState = content
    }

    // Keyed on Unit, so the first load starts once per time this dialog enters composition, not on
    // each recomposition.
    LaunchedEffect(Unit) {
        loadContent(resetCache = false)
    }

    AppDialog(
        onDismissRequest = { onDismiss() },
        properties = AppDialogSizes.properties()
    ) {
        Surface(
            modifier = Modifier.appDialogSize(true),
            shape = DesignTokens.shapeDefault,
            color = colors.fillet
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                DialogTitleBar(
                    title = titleState,
                    onClose = { onDismiss() },
                    editable = onRenameChapter != null,
                    onEdit = {
                        titleEditState = titleState
                        showTitleEdit = true
                    },
                    actions = {
                        IconButton(onClick = { save() }) {
                            Icon(
                                painter = painterResource(Res.drawable.ic_save),
                                contentDescription = saveDesc,
                                tint = colors.primaryText
                            )
                        }
                        OverflowMenu { dismissMenu ->
                            if (onReset != null) {
                                DropdownMenuItem(onClick = {
                                    dismissMenu()
                                    resetContent()
                                }) {
                                    Text(resetText, color = colors.primaryText)
                                }
                            }
                            if (clipTextSink != null) {
                                DropdownMenuItem(onClick = {
                                    dismissMenu()
                                    clipTextSink("$titleState\n$contentState")
                                    Toasters.get().toast(copySuccess)
                                }) {
                                    Text(copyText, color = colors.primaryText)
                                }
                            }
                        }
                    }
                )

                // weight(1f) gives the text area the column's leftover height, so long text
                // scrolls inside it while the title bar stays in place.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(start = DesignTokens.spacingDefault, top = DesignTokens.spacingMd, end = DesignTokens.spacingDefault, bottom = DesignTokens.spacingDefault),
                    contentAlignment = Alignment.TopStart
                ) {
                    AppTextField(
                        value = contentState,
                        onValueChange = { contentState = it },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = LocalTextStyle.current.copy(
                            color = colors.primaryText,
                            fontSize = 16.sp
                        )
                    )
                    // The spinner is drawn over the field, but the field stays editable. Text
                    // typed during a load is replaced when the load finishes.
                    if (loading) {
                        CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                    }
                }
            }
        }
    }

    // Both conditions are needed: the flag is set by the title bar's edit action, and the callback
    // must exist to receive the new name.
    if (showTitleEdit && onRenameChapter != null) {
        AppDialog(
            onDismissRequest = { showTitleEdit = false },
            properties = AppDialogSizes.properties()
        ) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(DesignTokens.spacingDefault),
                shape = DesignTokens.dialogShape,
                color = colors.fillet
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    DialogTitleBar(
                        title = editTitle,
                        onClose = { showTitleEdit = false }
                    )
                    AppTextField(
                        value = titleEditState,
                        onValueChange = { titleEditState = it },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = DesignTokens.spacingDefault),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        TextButton(onClick = { showTitleEdit = false }) {
                            Text(cancelText, color = colors.secondaryText)
                        }
                        Spacer(Modifier.width(DesignTokens.spacingXs))
                        // Closes the rename dialog and updates the shown title at once, then
                        // reports the new name. The text is passed unchecked, so an empty name is
                        // accepted here.
                        TextButton(onClick = {
                            showTitleEdit = false
                            titleState = titleEditState
                            onRenameChapter(titleEditState)
                        }) {
                            Text(okText, color = DesignTokens.arcoBlue6)
                        }
                    }
                }
            }
        }
    }
}
