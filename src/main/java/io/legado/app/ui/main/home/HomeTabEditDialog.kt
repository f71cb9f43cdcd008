/*
 * Shows a dialog for adding a home tab, or for renaming or deleting an existing one. Whether it
 * adds or edits depends on whether oldTitle is null. Saving validates the typed title, changes the
 * tab through HomeTabHelpShared and then emits a HomeTabEvent on both the plain and sticky
 * "homeTab" buses. The delete button sets a state flag that makes the whole composable show a
 * confirmation dialog instead.
 */
package io.legado.app.ui.main.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import io.legado.app.help.HomeTabHelpShared
import io.legado.app.help.toast.Toasters
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.compose.component.AppUnderlineTextField
import io.legado.app.utils.FlowBus
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.delete
import legado.ui.generated.resources.home_tab_add
import legado.ui.generated.resources.home_tab_delete_confirm
import legado.ui.generated.resources.home_tab_delete_confirm_with_sections
import legado.ui.generated.resources.home_tab_edit
import legado.ui.generated.resources.home_tab_name_duplicate
import legado.ui.generated.resources.home_tab_title
import legado.ui.generated.resources.home_title_empty
import legado.ui.generated.resources.no
import legado.ui.generated.resources.ok
import legado.ui.generated.resources.cancel
import legado.ui.generated.resources.yes
import org.jetbrains.compose.resources.stringResource

@Composable
fun HomeTabEditDialog(
    oldTitle: String? = null,
    onDismiss: () -> Unit
) {
    // Keying remember on oldTitle resets the text whenever the dialog is opened for a different
    // tab.
    var title by remember(oldTitle) { mutableStateOf(oldTitle ?: "") }
    // These strings are resolved during composition because save() runs from a click callback,
    // where stringResource cannot be called.
    val titleEmptyText = stringResource(Res.string.home_title_empty)
    val titleDuplicateText = stringResource(Res.string.home_tab_name_duplicate)
    var showDeleteConfirm by remember { mutableStateOf(false) }

    // While the flag is set, only the confirmation dialog is shown, and the return below skips the
    // edit dialog entirely.
    if (showDeleteConfirm && oldTitle != null) {
        // The count is remembered per title. For example, 3 sections selects the message that
        // names the section count, while 0 selects the plain message.
        val sectionCount = remember(oldTitle) { HomeTabHelpShared.getSections(oldTitle).size }
        val deleteMessage = if (sectionCount > 0) {
            stringResource(Res.string.home_tab_delete_confirm_with_sections, oldTitle, sectionCount)
        } else {
            stringResource(Res.string.home_tab_delete_confirm, oldTitle)
        }
        // Confirming removes the tab and emits a "remove" event carrying the old title.
        AppAlertDialog(
            title = stringResource(Res.string.delete),
            text = deleteMessage,
            onDismissRequest = {
                showDeleteConfirm = false
                onDismiss()
            },
            confirmButton = AlertButton(
                text = stringResource(Res.string.yes),
                onClick = {
                    HomeTabHelpShared.removeTab(oldTitle)
                    val event = HomeTabEvent("remove", oldTitle)
                    FlowBus.with<HomeTabEvent>("homeTab").tryEmit(event)
                    FlowBus.withSticky<HomeTabEvent>("homeTab").tryEmit(event)
                }
            ),
            dismissButton = AlertButton(stringResource(Res.string.no))
        )
        return
    }

    fun save() {
        // Trimming means an input such as "  " counts as blank and is rejected with a toast.
        val newTitle = title.trim()
        if (newTitle.isBlank()) {
            Toasters.get().toast(titleEmptyText)
            return
        }
        // A false result from addTab or renameTab is reported as a duplicate name, and the dialog
        // stays open.
        val ok = if (oldTitle == null) {
            HomeTabHelpShared.addTab(newTitle)
        } else {
            HomeTabHelpShared.renameTab(oldTitle, newTitle)
        }
        if (!ok) {
            Toasters.get().toast(titleDuplicateText)
            return
        }
        if (oldTitle == null) {
            // Emitting on the sticky bus as well lets subscribers that start later still receive
            // the latest event.
            val event = HomeTabEvent("add", newTitle = newTitle)
            FlowBus.with<HomeTabEvent>("homeTab").tryEmit(event)
            FlowBus.withSticky<HomeTabEvent>("homeTab").tryEmit(event)
        } else {
            val event = HomeTabEvent("rename", oldTitle, newTitle)
            FlowBus.with<HomeTabEvent>("homeTab").tryEmit(event)
            FlowBus.withSticky<HomeTabEvent>("homeTab").tryEmit(event)
        }
        // The dialog closes only after a successful change, because both failure paths return
        // early.
        onDismiss()
    }

    AppAlertDialog(
        title = stringResource(if (oldTitle == null) Res.string.home_tab_add else Res.string.home_tab_edit),
        content = {
            AppUnderlineTextField(
                value = title,
                onValueChange = { title = it },
                modifier = Modifier.fillMaxWidth(),
                label = stringResource(Res.string.home_tab_title),
                singleLine = true
            )
        },
        onDismissRequest = onDismiss,
        confirmButton = AlertButton(
            text = stringResource(Res.string.ok),
            dismissOnClick = false,
            onClick = { save() }
        ),
        dismissButton = AlertButton(stringResource(Res.string.cancel)),
        neutralButton = if (oldTitle != null) {
            AlertButton(
                text = stringResource(Res.string.delete),
                dismissOnClick = false,
                onClick = { showDeleteConfirm = true }
            )
        } else null,
    )
}
