/*
 * Shows a themed dialog body listing importable items, each with a checkbox, a text and a new,
 * update or existing state label. ImportItemsSurface wraps ImportItemsContent in a Surface with
 * the dialog shape and fill color. ImportItemsContent derives counts from the shared checked list
 * and hands the scaffold remembered lambdas that read items from vm and read or write checked. The
 * caller owns checked, openIndex and importing, and these callbacks mutate them.
 * updateItemFromJson writes an edited item back to vm and then clears openIndex.
 */
package io.legado.app.ui.association

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import io.legado.app.ui.compose.theme.AppTheme

@Composable
private fun ImportItemsContent(
    title: String,
    loading: Boolean,
    errorText: String?,
    checked: SnapshotStateList<Boolean>,
    vm: ImportItemsVm,
    stateNew: String,
    stateUpdate: String,
    stateExisting: String,
    onDismiss: () -> Unit,
    onImported: (Int) -> Unit,
    openIndex: MutableState<Int?>,
    importing: MutableState<Boolean>,
    titleActions: @Composable (RowScope, SnapshotStateList<Boolean>) -> Unit
) {
    // checked holds one flag per item by position, so its size is the item count.
    val size = checked.size
    val checkedCount = checked.count { it }
    // all returns true on an empty list, so with zero items allChecked is true while checkedCount
    // is 0.
    val allChecked = checked.all { it }
    val itemText = remember(vm) { { idx: Int -> itemTextOf(vm, idx) } }
    // Keyed on the three labels as well, so a changed label text rebuilds the lambda instead of
    // leaving the old text captured.
    val itemState = remember(vm, stateNew, stateUpdate, stateExisting) {
        { idx: Int ->
            itemStateOf(vm, stateNew, stateUpdate, stateExisting, idx)
        }
    }
    val isChecked = remember(checked) { { idx: Int -> isItemChecked(checked, idx) } }
    val onCheckedChange =
        remember(checked) { { idx: Int, value: Boolean -> setItemChecked(checked, idx, value) } }
    val onItemClick = remember { { idx: Int -> openItemEditor(openIndex, idx) } }
    // Unchecks everything when all items are checked, otherwise checks them all
    val onToggleAll = remember(checked) {
        {
            // This is read at click time because the lambda is remembered only by checked, so the
            // allChecked above could be stale. For example, [true, false, true] gives false, so
            // all three are set to true.
            val allSelected = checked.all { it }
            checked.indices.forEach { checked[it] = !allSelected }
        }
    }
    val onImportClick = remember(checked, vm, onImported, onDismiss) {
        { importSelected(checked, vm, importing, onImported, onDismiss) }
    }
    ImportListScaffold(
        title,
        loading,
        errorText,
        size,
        checkedCount,
        allChecked,
        itemText,
        itemState,
        isChecked,
        onCheckedChange,
        onItemClick,
        onToggleAll,
        onDismiss,
        onImportClick,
        { renderTitleActions(titleActions, checked, this) }
    )
}

@Composable
internal fun ImportItemsSurface(
    surfaceModifier: Modifier,
    title: String,
    loading: Boolean,
    errorText: String?,
    checked: SnapshotStateList<Boolean>,
    vm: ImportItemsVm,
    stateNew: String,
    stateUpdate: String,
    stateExisting: String,
    onDismiss: () -> Unit,
    onImported: (Int) -> Unit,
    openIndex: MutableState<Int?>,
    importing: MutableState<Boolean>,
    titleActions: @Composable (RowScope, SnapshotStateList<Boolean>) -> Unit
) {
    Surface(
        modifier = surfaceModifier,
        shape = AppTheme.DesignTokens.dialogShape,
        color = AppTheme.colors.fillet
    ) {
        ImportItemsContent(
            title,
            loading,
            errorText,
            checked,
            vm,
            stateNew,
            stateUpdate,
            stateExisting,
            onDismiss,
            onImported,
            openIndex,
            importing,
            titleActions
        )
    }
}

/**
 * The JSON is applied at the given index before openIndex is cleared, and index is not read from
 * openIndex.
 */
internal fun updateItemFromJson(vm: ImportItemsVm, index: Int, openIndex: MutableState<Int?>, json: String) {
    vm.updateItemFromJson(index, json)
    openIndex.value = null
}
