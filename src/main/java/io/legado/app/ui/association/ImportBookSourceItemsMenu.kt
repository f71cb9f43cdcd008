/*
 * Builds parts of the book source import dialog: the overflow menu's selection shortcuts and
 * keep-options, and the handling of a confirmed group choice. Both helpers take hoisted
 * MutableState holders rather than owning state, so the calling dialog sees every change and
 * recomposes.
 */
package io.legado.app.ui.association

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import io.legado.app.help.config.AppConfigAccessor
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.keep_enable
import legado.ui.generated.resources.keep_group
import legado.ui.generated.resources.keep_original_name
import org.jetbrains.compose.resources.stringResource

// Dropdown menu content of the book source import dialog: selection shortcuts and the
// import options, each option persisted to the config when toggled.
@Composable
internal fun ColumnScope.ImportBookSourceItemsMenu(
    adapter: ImportBookSourceItemsVm,
    checked: List<Boolean>,
    config: AppConfigAccessor,
    showMenuState: MutableState<Boolean>,
    keepNameState: MutableState<Boolean>,
    keepGroupState: MutableState<Boolean>,
    keepEnableState: MutableState<Boolean>,
) {
    // Delegating through the passed holders makes each assignment below write the caller's state,
    // not a local copy.
    var showMenu by showMenuState
    var keepName by keepNameState
    var keepGroup by keepGroupState
    var keepEnable by keepEnableState
    DropdownMenuItem(
        onClick = { showMenu = false; adapter.selectNew(checked) },
        content = ComposableSingletonsImportItemsDialogKt.selectNewSourceText,
    )
    DropdownMenuItem(
        onClick = { showMenu = false; adapter.selectUpdate(checked) },
        content = ComposableSingletonsImportItemsDialogKt.selectUpdateSourceText,
    )
    ImportOptionMenuItem(
        text = stringResource(Res.string.keep_original_name),
        checked = keepName,
    ) {
        // The flag is flipped before it is persisted, so the config gets the new value; swapping
        // these two lines would save the old one.
        keepName = !keepName
        config.importKeepName = keepName
    }
    ImportOptionMenuItem(
        text = stringResource(Res.string.keep_group),
        checked = keepGroup,
    ) {
        keepGroup = !keepGroup
        config.importKeepGroup = keepGroup
    }
    ImportOptionMenuItem(
        text = stringResource(Res.string.keep_enable),
        checked = keepEnable,
    ) {
        keepEnable = !keepEnable
        config.importKeepEnable = keepEnable
    }
}

// Confirm callback of the group dialog: a blank group name clears the group.
internal fun onBookSourceGroupConfirm(
    vm: ImportBookSourceViewModelShared,
    groupNameState: MutableState<String?>,
    isAddGroupState: MutableState<Boolean>,
    showGroupDialogState: MutableState<Boolean>,
    group: String,
    addGroup: Boolean,
) {
    var groupName by groupNameState
    var isAddGroup by isAddGroupState
    var showGroupDialog by showGroupDialogState
    // For example "  " becomes null, while " Sci " is kept untrimmed.
    groupName = group.ifBlank { null }
    isAddGroup = addGroup
    // The view model gets the same group values as the UI state, so both agree.
    vm.groupName = groupName
    vm.addGroup = addGroup
    // The dialog is hidden only after the view model has been updated.
    showGroupDialog = false
}
