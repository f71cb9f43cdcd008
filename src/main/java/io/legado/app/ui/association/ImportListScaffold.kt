/*
 * The body of every import dialog: title bar, a row of the kind's extra actions, the error text, one checkbox
 * row per item with its new/update/existing label, and select-all, cancel and import at the foot.
 * The small functions below are what ImportItemsContent (ImportItemsSurface.kt) hands to it.
 */
package io.legado.app.ui.association

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.legado.app.ui.compose.component.AppCheckbox
import io.legado.app.ui.compose.component.AppTextButton
import io.legado.app.ui.compose.component.DialogTitleBar
import io.legado.app.ui.compose.theme.AppTheme
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.action_import
import legado.ui.generated.resources.cancel
import legado.ui.generated.resources.select_all_count
import org.jetbrains.compose.resources.stringResource

/**
 * Draws the dialog purely from an item count and per-index callbacks, so it holds no list or check
 * state of its own and redraws whenever the values those callbacks read change.
 */
@Composable
fun ImportListScaffold(
    title: String,
    loading: Boolean,
    errorText: String?,
    size: Int,
    checkedCount: Int,
    allChecked: Boolean,
    itemText: (Int) -> String,
    itemState: (Int) -> String,
    isChecked: (Int) -> Boolean,
    onCheckedChange: (Int, Boolean) -> Unit,
    onItemClick: (Int) -> Unit,
    onToggleAll: () -> Unit,
    onDismiss: () -> Unit,
    onImportClick: () -> Unit,
    titleActions: @Composable RowScope.() -> Unit = ComposableSingletonsImportListScaffoldKt.emptyActions,
) {
    val c = AppTheme.colors
    val space = AppTheme.DesignTokens.spacingDefault
    Column(Modifier.fillMaxWidth()) {
        DialogTitleBar(title = title, onClose = onDismiss)
        // The action row is composed even when titleActions is the empty default, so it is always
        // part of the layout.
        Row(Modifier.fillMaxWidth().padding(horizontal = space), verticalAlignment = Alignment.CenterVertically, content = titleActions)
        // Null, empty and whitespace-only messages are all hidden alike.
        if (!errorText.isNullOrBlank()) {
            Text(errorText, Modifier.padding(space), color = c.accent)
        }
        // The spinner sits above the list rather than replacing it, so items already known stay
        // visible while loading.
        if (loading) {
            Box(Modifier.fillMaxWidth().padding(space), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = c.accent)
            }
        }
        // The list never grows past 480 dp, and weight with fill false lets it shrink below its
        // share of the remaining height when it has few rows, keeping the footer on screen.
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 480.dp).weight(1f, fill = false)) {
            items(size) { i ->
                Row(
                    Modifier.fillMaxWidth().clickable { onItemClick(i) }.padding(horizontal = space),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The checkbox reports through onCheckedChange, while a tap elsewhere on the
                    // row goes to onItemClick instead, so toggling and opening an item stay
                    // separate actions.
                    AppCheckbox(isChecked(i), { onCheckedChange(i, it) })
                    Text(itemText(i), Modifier.weight(1f), color = c.primaryText, maxLines = 2)
                    Text(itemState(i), Modifier.padding(start = space), color = c.secondaryText)
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = space), verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.clickable(onClick = onToggleAll), verticalAlignment = Alignment.CenterVertically) {
                // With no items the box shows unchecked even if allChecked is true; it has no
                // handler, so only the surrounding row's click toggles.
                AppCheckbox(size > 0 && allChecked, null)
                Text(stringResource(Res.string.select_all_count, checkedCount, size), color = c.primaryText)
            }
            Spacer(Modifier.weight(1f))
            AppTextButton(stringResource(Res.string.cancel), color = c.secondaryText, onClick = onDismiss)
            // Import stays disabled until at least one item is checked, for example 0 of 5.
            AppTextButton(stringResource(Res.string.action_import), enabled = checkedCount > 0, onClick = onImportClick)
        }
    }
}

internal fun itemTextOf(vm: ImportItemsVm, index: Int): String = vm.itemText(index)

/**
 * Maps the item's state onto the three caller-supplied labels; the when covers every
 * ImportItemState value, so it needs no else branch.
 */
internal fun itemStateOf(vm: ImportItemsVm, stateNew: String, stateUpdate: String, stateExisting: String, index: Int) =
    when (vm.itemState(index)) {
        ImportItemState.NEW -> stateNew
        ImportItemState.UPDATE -> stateUpdate
        ImportItemState.EXISTING -> stateExisting
    }

/**
 * An index past the end reads as unchecked, so a checked list shorter than size still draws
 * without failing.
 */
internal fun isItemChecked(checked: List<Boolean>, index: Int) = checked.getOrElse(index) { false }

internal fun setItemChecked(checked: SnapshotStateList<Boolean>, index: Int, value: Boolean) {
    // Writes outside the list's range are dropped rather than throwing.
    if (index in checked.indices) checked[index] = value
}

/**
 * Storing the index is what requests the editor for that item; a null value means none is open.
 */
internal fun openItemEditor(openIndex: MutableState<Int?>, index: Int) {
    openIndex.value = index
}

/** Shows the wait dialog while the checked items are saved, then reports the count and closes. */
internal fun importSelected(
    checked: List<Boolean>,
    vm: ImportItemsVm,
    importing: MutableState<Boolean>,
    onImported: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // The flag is raised before the save starts, and the list is copied so later check changes
    // cannot alter the batch being imported.
    importing.value = true
    // The callback clears the flag, reports the saved count, then closes the dialog, in that
    // order.
    vm.importSelect(checked.toList()) { count ->
        importing.value = false
        onImported(count)
        onDismiss()
    }
}

/**
 * Passes the RowScope as an ordinary argument so a two-argument lambda can fill a RowScope
 * receiver slot.
 */
@Composable
internal fun renderTitleActions(
    titleActions: @Composable (RowScope, SnapshotStateList<Boolean>) -> Unit,
    checked: SnapshotStateList<Boolean>,
    scope: RowScope,
) = titleActions(scope, checked)

@Composable
internal fun importItemsDialogMoreIcon() = ComposableSingletonsImportItemsDialogKt.moreIcon()
