package io.legado.app.ui.association

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.cancel
import legado.ui.generated.resources.diy_edit_source_group
import legado.ui.generated.resources.ok
import org.jetbrains.compose.resources.stringResource

// Dialog that collects a source group name and an "add group" flag.
@Composable
fun ImportSourceGroupDialog(
    initialGroup: String,
    initialAddGroup: Boolean,
    groupsProvider: suspend () -> List<String>,
    onConfirm: (String, Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on initialGroup, so the typed text is thrown away and reset whenever the caller passes
    // a different initial group.
    val groupName = remember(initialGroup) { mutableStateOf(initialGroup) }
    // Keyed the same way, so a new initialAddGroup value from the caller overrides the user's
    // current toggle.
    val addGroup = remember(initialAddGroup) { mutableStateOf(initialAddGroup) }
    // Starts empty and is not keyed, so the content sees no existing groups until the provider
    // returns.
    val groups = remember { mutableStateOf(emptyList<String>()) }
    // Load the existing groups once; failures are ignored
    LaunchedEffect(Unit) {
        runCatching {
            // Assigned only if the provider returns normally, so on an exception the list stays
            // empty.
            groups.value = groupsProvider()
        }
    }
    // Confirm trims the name (for example "  fav " becomes "fav") and does not call onDismiss, so
    // closing after confirm is left to the caller.
    AppAlertDialog(
        onDismissRequest = onDismiss,
        title = stringResource(Res.string.diy_edit_source_group),
        confirmButton = AlertButton(
            stringResource(Res.string.ok),
            onClick = {
                onConfirm(
                    groupName.value.trim(),
                    addGroup.value,
                )
            }
        ),
        dismissButton = AlertButton(
            stringResource(Res.string.cancel),
            onClick = onDismiss
        ),
        content = {
            ImportSourceGroupDialogContent(addGroup, groupName, groups)
        }
    )
}
