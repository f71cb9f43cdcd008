/*
 * Builds the header row of the book-source import dialog. The text shows the chosen group, or a
 * default label, and tapping it sets showGroupDialog so the caller's group dialog opens. The
 * overflow button expands a dropdown whose entries come from ImportBookSourceItemsMoreMenuItems.
 * All state is hoisted to the caller except the menu's open flag.
 */
package io.legado.app.ui.association

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.legado.app.help.config.AppConfigAccessor
import io.legado.app.ui.compose.component.AppDropdownMenu
import io.legado.app.ui.compose.theme.AppTheme
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.diy_edit_source_group_title
import legado.ui.generated.resources.diy_source_group
import org.jetbrains.compose.resources.stringResource

// Row with the source group title (tap to edit the group) and the overflow menu beside it.
@Composable
internal fun RowScope.ImportBookSourceItemsRowContent(
    groupName: MutableState<String?>,
    isAddGroup: MutableState<Boolean>, showGroupDialog: MutableState<Boolean>,
    adapter: ImportBookSourceItemsVm, config: AppConfigAccessor,
    keepName: MutableState<Boolean>, keepGroup: MutableState<Boolean>,
    keepEnable: MutableState<Boolean>, checked: List<Boolean>
) {
    Text(
        text = groupName.value?.takeIf { it.isNotBlank() }?.let {
            val name = stringResource(Res.string.diy_edit_source_group_title, it)
            // When isAddGroup is set, the formatted title gets a leading "+", so a title "X" reads
            // "+X".
            if (isAddGroup.value) "+$name" else name
        } ?: stringResource(Res.string.diy_source_group),
        modifier = Modifier
            .align(Alignment.CenterVertically)
            .clickable { showGroupDialog.value = true }
            .padding(horizontal = AppTheme.DesignTokens.spacingDefault),
        color = AppTheme.colors.primaryText
    )
    // The open flag is local and remembered, so it resets whenever this row leaves composition.
    val showMoreMenuState = remember { mutableStateOf(false) }
    var showMoreMenu by showMoreMenuState
    // The Box wraps the button and the menu together so the dropdown is anchored to the button.
    Box {
        IconButton(onClick = { showMoreMenu = true }) {
            importItemsDialogMoreIcon()
        }
        AppDropdownMenu(
            expanded = showMoreMenu,
            onDismissRequest = { showMoreMenu = false }
        ) {
            // The menu's open flag and the keep flags are passed on as shared mutable state.
            ImportBookSourceItemsMenu(adapter, checked, config, showMoreMenuState, keepName, keepGroup, keepEnable)
        }
    }
}
