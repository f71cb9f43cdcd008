/*
 * Shows the book-source import dialog with extra controls for choosing a target group and for
 * which local fields to keep. It wraps the shared view model in an items adapter and passes it to
 * the generic ImportItemsDialog. The group choice is held in local Compose state seeded from the
 * view model, and every confirmed change is written back to the view model. The three keep flags
 * are seeded from the app config, and each toggle is saved to the config at once. The header row
 * (ImportBookSourceItemsRowContent.kt) and its menu and group confirm (ImportBookSourceItemsMenu.kt)
 * do the rest.
 */
package io.legado.app.ui.association

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import io.legado.app.data.AppDbProviders
import io.legado.app.help.config.AppConfigProviders
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.import_book_source
import org.jetbrains.compose.resources.stringResource

@Composable
fun ImportBookSourceItemsDialog(
    vm: ImportBookSourceViewModelShared,
    onDismiss: () -> Unit,
    onImported: (Int) -> Unit = {},
    loading: Boolean = false,
    errorText: String? = null,
) {
    // Keyed on vm so a new view model gets a new adapter instead of reusing one bound to the old
    // model.
    val adapter = remember(vm) { ImportBookSourceItemsVm(vm) }
    val config = AppConfigProviders.get()
    val showGroupDialog = remember { mutableStateOf(false) }
    // Keyed on vm so a different view model reseeds these copies, which drive the group title;
    // onBookSourceGroupConfirm updates both copies together.
    val groupName = remember(vm) { mutableStateOf(vm.groupName) }
    val isAddGroup = remember(vm) { mutableStateOf(vm.isAddGroup) }
    // Not keyed: config is read only on first composition; each toggle writes both.
    val keepName = remember { mutableStateOf(config.importKeepName) }
    val keepGroup = remember { mutableStateOf(config.importKeepGroup) }
    val keepEnable = remember { mutableStateOf(config.importKeepEnable) }

    ImportItemsDialog(
        stringResource(Res.string.import_book_source),
        adapter,
        onDismiss,
        onImported,
        loading,
        errorText,
    ) { checked ->
        // Extra actions: pick the target group; the menu selects new or updatable sources and
        // holds the keep options
        ImportBookSourceItemsRowContent(groupName, isAddGroup, showGroupDialog, adapter, config, keepName, keepGroup, keepEnable, checked)
    }

    if (showGroupDialog.value) {
        // A null group is passed as ""; the group list is loaded only when the dialog calls the
        // supplied lambda.
        ImportSourceGroupDialog(
            groupName.value ?: "",
            isAddGroup.value,
            { AppDbProviders.get().bookSourceDao.allGroups() },
            { name, add -> onBookSourceGroupConfirm(vm, groupName, isAddGroup, showGroupDialog, name, add) },
            { showGroupDialog.value = false },
        )
    }
}
