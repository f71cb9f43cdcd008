/*
 * Shows the book-source import dialog with extra controls for choosing a target group and for
 * which local fields to keep. It wraps the shared view model in an items adapter and passes it to
 * the generic ImportItemsDialog. The group choice is held in local Compose state seeded from the
 * view model, and every confirmed change is written back to the view model. The three keep flags
 * are seeded from the app config, and each toggle is saved to the config at once.
 */
package io.legado.app.ui.association

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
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
    var showGroupDialog by remember { mutableStateOf(false) }
    // Keyed on vm so a different view model reseeds these copies, which drive the button label;
    // the dialog callback below updates both copies together.
    var groupName by remember(vm) { mutableStateOf(vm.groupName) }
    var isAddGroup by remember(vm) { mutableStateOf(vm.isAddGroup) }
    // Not keyed: config is read only on first composition, so the checkboxes and config stay in
    // step only because each toggle writes both.
    var keepName by remember { mutableStateOf(config.importKeepName) }
    var keepGroup by remember { mutableStateOf(config.importKeepGroup) }
    var keepEnable by remember { mutableStateOf(config.importKeepEnable) }

    ImportItemsDialog(
        stringResource(Res.string.import_book_source),
        adapter,
        onDismiss,
        onImported,
        loading,
        errorText,
    ) { _ ->
        // Extra actions: pick the target group and choose which local fields to keep
        TextButton(onClick = { showGroupDialog = true }) {
            val name = groupName.orEmpty()
            Text(
                when {
                    // A null name becomes "" and shows the fixed label; with name "A" and
                    // isAddGroup true the button reads "+A".
                    name.isBlank() -> "分组"
                    isAddGroup -> "+$name"
                    else -> name
                }
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = keepName,
                onCheckedChange = {
                    keepName = it
                    config.importKeepName = it
                },
            )
            Text("保留名称")
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = keepGroup,
                onCheckedChange = {
                    keepGroup = it
                    config.importKeepGroup = it
                },
            )
            Text("保留分组")
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = keepEnable,
                onCheckedChange = {
                    keepEnable = it
                    config.importKeepEnable = it
                },
            )
            Text("保留启用状态")
        }
    }

    if (showGroupDialog) {
        // A null group is passed as ""; the group list is loaded only when the dialog calls the
        // supplied lambda.
        ImportSourceGroupDialog(
            groupName ?: "",
            isAddGroup,
            { AppDbProviders.get().bookSourceDao.allGroups() },
            { name, add ->
                groupName = name
                isAddGroup = add
                vm.groupName = name
                vm.isAddGroup = add
                // Closing last means the dialog goes away only after the local state and view
                // model hold the new choice.
                showGroupDialog = false
            },
            { showGroupDialog = false },
        )
    }
}
