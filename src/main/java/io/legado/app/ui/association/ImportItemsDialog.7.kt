/*
 * Compose helpers for an import dialog: a row showing a checkbox beside a label, a clickable title
 * for the chosen group, and small getter and setter wrappers around MutableState values. The group
 * title reads the groupName and isAddGroup states. Clicking it sets showGroupDialog to true. When
 * the group dialog is confirmed, onGroupConfirmed writes the chosen group and the add flag into
 * the local states and the shared view model, then closes the dialog.
 */
package io.legado.app.ui.association

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.legado.app.ui.compose.component.AppCheckbox
import io.legado.app.ui.compose.theme.AppTheme
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.diy_edit_source_group_title
import legado.ui.generated.resources.diy_source_group
import org.jetbrains.compose.resources.stringResource

@Composable
private fun RowScope.OptionMenuItemContent(
    checked: Boolean,
    text: String
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        AppCheckbox(checked, null)
        Text(
            text = text,
            modifier = Modifier.padding(start = AppTheme.DesignTokens.spacingDefault),
            color = AppTheme.colors.primaryText
        )
    }
}

// Index callback that does nothing
private fun ignoreIndex(): (Int) -> Unit = { _ -> }

private fun onGroupConfirmed(
    vm: ImportReplaceRuleViewModelShared,
    groupName: MutableState<String?>,
    isAddGroup: MutableState<Boolean>,
    showGroupDialog: MutableState<Boolean>,
    group: String,
    addGroup: Boolean
) {
    // A blank entry such as "  " is stored as null, so GroupTitleItem falls back to the default
    // group label instead of showing an empty name.
    groupName.value = group.ifBlank { null }
    isAddGroup.value = addGroup
    // This reads the already normalized state, so the view model receives null rather than a blank
    // string.
    vm.groupName = groupName.value
    vm.addGroup = addGroup
    // Hiding the dialog comes after every value is written, so the next composition sees the new
    // group and flag together.
    showGroupDialog.value = false
}

private fun showGroupDialogValue(
    state: MutableState<Boolean>
): Boolean = state.value

private fun setShowGroupDialogValue(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun groupNameValue(
    state: MutableState<String?>
): String? = state.value

private fun setGroupNameValue(
    state: MutableState<String?>,
    value: String?
) {
    state.value = value
}

private fun isAddGroupValue(
    state: MutableState<Boolean>
): Boolean = state.value

private fun setIsAddGroupValue(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

@Composable
private fun RowScope.GroupTitleItem(
    groupName: MutableState<String?>,
    isAddGroup: MutableState<Boolean>,
    showGroupDialog: MutableState<Boolean>,
    items: List<String>
) {
    // Both null and blank names count as no group.
    val group = groupNameValue(groupName).takeUnless { it.isNullOrBlank() }
    val groupTitle = if (group == null) {
        stringResource(Res.string.diy_source_group)
    } else {
        val title = stringResource(Res.string.diy_edit_source_group_title, group)
        // In add mode the formatted title gets a leading plus sign, so a title "T" is shown as
        // "+T".
        if (isAddGroupValue(isAddGroup)) "+$title" else title
    }
    // Because remember has no keys, the click lambda is created once and keeps the showGroupDialog
    // state passed on the first composition.
    Text(
        text = groupTitle,
        modifier = Modifier
            .align(Alignment.CenterVertically)
            .clickable(
                onClick = remember { { setShowGroupDialogValue(showGroupDialog, true) } }
            )
            .padding(horizontal = AppTheme.DesignTokens.spacingDefault),
        color = AppTheme.colors.primaryText
    )
}

/**
 * Delegating to setSourceGroupName means every text change simply overwrites the stored name.
 */
private fun onSourceGroupNameChange(
    groupName: MutableState<String>,
    value: String
) = setSourceGroupName(groupName, value)

private fun sourceGroupNameValue(
    state: MutableState<String>
): String = state.value

private fun setSourceGroupName(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

private fun isSourceAddGroupValue(
    state: MutableState<Boolean>
): Boolean = state.value

private fun setSourceAddGroup(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun sourceGroupsValue(
    state: MutableState<List<String>>
): List<String> = state.value

/**
 * The new list replaces the old list whole; nothing is merged.
 */
private fun setSourceGroups(
    state: MutableState<List<String>>,
    value: List<String>
) {
    state.value = value
}
