/*
 * Shows the import dialog for replace rules. The shared view model is wrapped in an items adapter
 * and handed to the generic ImportItemsDialog, and a group row is added below the item list.
 * Tapping that row's add or change label opens ImportSourceGroupDialog, which offers the existing
 * replace-rule groups. On confirm, the choice is written into the view model, and groupName and
 * the add flag are then read back so the row redraws. A private checkbox menu item is also defined
 * here.
 */
package io.legado.app.ui.association

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.Checkbox
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.legado.app.data.AppDbProviders
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.add_group
import legado.ui.generated.resources.change_group
import legado.ui.generated.resources.group
import legado.ui.generated.resources.import_replace_rule
import org.jetbrains.compose.resources.stringResource

@Composable
internal fun ImportOptionMenuItem(
    text: String,
    checked: Boolean,
    onClick: () -> Unit,
) {
    // The whole item carries the click. The checkbox below has no handler of its own, so it only
    // mirrors checked, and a tap anywhere on the row goes to onClick.
    DropdownMenuItem(
        onClick = onClick,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(
                checked = checked,
                onCheckedChange = null,
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = text)
        }
    }
}

@Composable
fun ImportReplaceRuleItemsDialog(
    vm: ImportReplaceRuleViewModelShared,
    onDismiss: () -> Unit,
    onImported: (Int) -> Unit = {},
    loading: Boolean = false,
    errorText: String? = null,
) {
    // Keyed on vm, so a new view model gets a fresh adapter and fresh group state, while
    // recompositions reuse the existing ones.
    val adapter = remember(vm) { ImportReplaceRuleItemsVm(vm) }
    // Not keyed on vm, so an open group dialog stays open if the view model changes.
    var showGroupDialog by remember { mutableStateOf(false) }
    var groupName by remember(vm) { mutableStateOf(vm.groupName) }
    var isAddGroup by remember(vm) { mutableStateOf(vm.isAddGroup()) }

    ImportItemsDialog(
        title = stringResource(Res.string.import_replace_rule),
        vm = adapter,
        onDismiss = onDismiss,
        onImported = onImported,
        loading = loading,
        errorText = errorText,
    ) { _ ->
        Spacer(modifier = Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(Res.string.group),
                modifier = Modifier.weight(1f),
            )
            // A null group is shown as an empty label.
            Text(groupName ?: "")
            Spacer(modifier = Modifier.width(8.dp))
            if (isAddGroup) {
                Text(
                    text = stringResource(Res.string.add_group),
                    modifier = Modifier.clickable { showGroupDialog = true },
                )
            } else {
                Text(
                    text = stringResource(Res.string.change_group),
                    modifier = Modifier.clickable { showGroupDialog = true },
                )
            }
        }
    }

    if (showGroupDialog) {
        // Drawn beside the import dialog, not inside it. On confirm, groupName and isAddGroup are
        // re-read from vm after setGroup instead of taking the dialog's own values, so the row
        // shows whatever vm kept.
        ImportSourceGroupDialog(
            initialGroup = groupName ?: "",
            initialAddGroup = isAddGroup,
            groupsProvider = { AppDbProviders.get().replaceRuleDao.allGroups() },
            onConfirm = { group, isAdd ->
                vm.setGroup(group, isAdd)
                groupName = vm.groupName
                isAddGroup = vm.isAddGroup()
                showGroupDialog = false
            },
            onDismiss = { showGroupDialog = false }
        )
    }
}
