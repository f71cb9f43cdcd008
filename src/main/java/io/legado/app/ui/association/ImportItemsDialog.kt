/*
 * Shows a dialog that lists importable items with a checkbox each, a wait overlay while importing,
 * and a code editor for a single item's JSON. It keeps three pieces of state: checked flags seeded
 * from the view model, the index of the item open in the editor, and an importing flag. All three
 * go to the content composable, and the wait and code dialogs appear or hide based on their
 * values.
 */
package io.legado.app.ui.association

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.component.AppDialogSizes
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.widget.dialog.CodeDialog
import io.legado.app.ui.widget.dialog.WaitDialog
import io.legado.app.ui.widget.keyboard.showKeyboardAssistsConfig
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.import_state_existing
import legado.ui.generated.resources.import_state_new
import legado.ui.generated.resources.import_state_update
import org.jetbrains.compose.resources.stringResource

@Composable
fun ImportItemsDialog(
    title: String,
    vm: ImportItemsVm,
    onDismiss: () -> Unit,
    onImported: (Int) -> Unit = {},
    loading: Boolean = false,
    errorText: String? = null,
    surfaceModifier: Modifier = Modifier.appDialogSize(),
    titleActions: @Composable RowScope.(List<Boolean>) -> Unit = { _ -> },
) {
    // The list is rebuilt from vm.defaultChecked only when the view model or the count of defaults
    // changes, so user toggles survive recompositions with the same size.
    val checked = remember(vm, vm.defaultChecked.size) {
        vm.defaultChecked.toMutableStateList()
    }
    val openIndex = remember { mutableStateOf<Int?>(null) }
    val importing = remember { mutableStateOf(false) }
    // The three state labels are resolved here once and passed down as plain strings.
    val stateNew = stringResource(Res.string.import_state_new)
    val stateUpdate = stringResource(Res.string.import_state_update)
    val stateExisting = stringResource(Res.string.import_state_existing)
    AppDialog(onDismissRequest = onDismiss,
        props = AppDialogSizes.properties()){
        ImportItemsSurface(
            surfaceModifier, title, loading, errorText, checked, vm,
            stateNew, stateUpdate, stateExisting, onDismiss, onImported,
            openIndex, importing, titleActions
        )
    }
    WaitDialog(importing.value) {
        importing.value = false
    }
    // A non-null index opens the editor for that item, and saving passes the edited JSON with the
    // index and openIndex to updateItemFromJson.
    openIndex.value?.let { index ->
        val onDismissCode = remember { { openIndex.value = null } }
        val onSaveCode = remember(vm, index) { { json: String -> updateItemFromJson(vm, index, openIndex, json) } }
        CodeDialog(
            vm.itemJson(index),
            false,
            onDismissCode,
            onSaveCode,
            ::showKeyboardAssistsConfig
        )
    }
}
