/*
 * The per-book TXT TOC rule picker: the rules with the book's own (Book.tocUrl) preselected; a
 * row can be picked, enabled, edited ("txtTocRuleEdit" overlay) or deleted. OK hands the picked
 * rule's regex to the caller, which splits the book's chapters with it.
 */
package io.legado.app.ui.route

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.RadioButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.TxtTocRule
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.component.AppSwitch
import io.legado.app.ui.compose.component.AppTextButton
import io.legado.app.ui.compose.component.DialogTitleBar
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppOverlay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.cancel
import legado.ui.generated.resources.delete
import legado.ui.generated.resources.edit
import legado.ui.generated.resources.ic_add
import legado.ui.generated.resources.ic_delete
import legado.ui.generated.resources.ic_edit
import legado.ui.generated.resources.ok
import legado.ui.generated.resources.sure_del
import legado.ui.generated.resources.txt_toc_rule
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Loads the rules from the database into local state, keeps the selection by rule name, and holds
 * a rule awaiting delete confirmation. Rows are built by TxtTocRuleItemContent, which gets the
 * shared state holders. OK passes the selected rule's regex to onConfirm, and both OK and Cancel
 * close the dialog through onDismiss.
 */
@Composable
fun TxtTocRuleDialog(book: Book, navigator: AppNavigator, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // The selection is a name, not an id, so when two rules share a name, OK picks the first one
    // in list order.
    val selectedName = remember { mutableStateOf<String?>(null) }
    // Empty until the collector below gets the first emission.
    val tocRules = remember { mutableStateOf<List<TxtTocRule>>(emptyList()) }
    // A non-null value shows the delete confirmation dialog below.
    val pendingDelete = remember { mutableStateOf<TxtTocRule?>(null) }
    // The collection restarts if the book's URL changes. catch logs a load error, and the flow
    // then completes, so the list stops updating after an error.
    LaunchedEffect(book.bookUrl) {
        AppDbProviders.get().txtTocRuleDao.flowAll().catch { logTxtTocRuleLoadError(it) }
            .collect(TxtTocRuleListCollector(selectedName, book, tocRules))
    }
    AppDialog(onDismissRequest = onDismiss) {
        Surface(Modifier.appDialogSize(), AppTheme.DesignTokens.dialogShape, AppTheme.colors.fillet) {
            Column {
                DialogTitleBar(title = stringResource(Res.string.txt_toc_rule), onClose = onDismiss) {
                    // Add shows the edit overlay with an empty payload, as the rules screen does
                    // for a new rule.
                    IconButton(onClick = { navigator.showOverlay(AppOverlay.Dialog("txtTocRuleEdit", "")) }) {
                        Icon(painterResource(Res.drawable.ic_add), null, tint = AppTheme.colors.primaryText)
                    }
                }
                // Returns a function that draws the row at a given index; it is rebuilt from the
                // current list on each recomposition.
                val rows = TxtTocRuleItemContent(tocRules.value, scope, navigator, selectedName, pendingDelete)
                // fill = false lets the list shrink to fit its rows, while the weight keeps a long
                // list from pushing the buttons out of the dialog.
                LazyColumn(Modifier.weight(1f, fill = false)) {
                    // Rule ids are the lazy keys, so they must be unique within the list.
                    items(tocRules.value.size, key = { tocRules.value[it].id }) { rows(this, it) }
                }
                Row(Modifier.fillMaxWidth().padding(horizontal = AppTheme.DesignTokens.spacingDefault)) {
                    // This empty weighted column takes the free width, which pushes both buttons
                    // to the right edge.
                    Column(Modifier.weight(1f)) {}
                    AppTextButton(stringResource(Res.string.cancel), color = AppTheme.colors.secondaryText, onClick = onDismiss)
                    // If nothing is selected, or the selected name is no longer in the list,
                    // onConfirm is skipped and the dialog still closes.
                    AppTextButton(stringResource(Res.string.ok), onClick = {
                        tocRules.value.firstOrNull { it.name == selectedName.value }?.let { onConfirm(it.rule) }
                        onDismiss()
                    })
                }
            }
        }
    }
    // Confirming launches the delete on the IO dispatcher in this composition's scope, which
    // cancels the coroutine if the dialog leaves composition. Dismissing the alert clears the
    // pending rule.
    pendingDelete.value?.let { rule ->
        AppAlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            text = stringResource(Res.string.sure_del) + "\n" + rule.name,
            confirmButton = AlertButton(stringResource(Res.string.ok)) { scope.launch(ioDispatcher) { deleteTxtTocRule(rule) } },
            dismissButton = AlertButton(stringResource(Res.string.cancel)),
        )
    }
}

/** [onToggleEnabled] switches the rule on or off; [onOpen] opens its editor. */
@Composable
internal fun TxtTocRuleDialogItem(
    rule: TxtTocRule,
    selected: Boolean,
    onSelect: () -> Unit,
    onToggleEnabled: (Boolean) -> Unit,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
) {
    // A tap on the row or on the radio button calls the same onSelect; the switch shows the rule's
    // current enabled flag.
    val c = AppTheme.colors
    Row(Modifier.fillMaxWidth().clickable(onClick = onSelect), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected, onSelect)
        // The name takes the remaining width on one line, so the switch and icons stay at the end.
        Text(rule.name, Modifier.weight(1f), color = c.primaryText, maxLines = 1)
        AppSwitch(rule.enable, onToggleEnabled)
        IconButton(onClick = onOpen) { Icon(painterResource(Res.drawable.ic_edit), stringResource(Res.string.edit), tint = c.primaryText) }
        IconButton(onClick = onDelete) { Icon(painterResource(Res.drawable.ic_delete), stringResource(Res.string.delete), tint = c.primaryText) }
    }
}
