/*
 * Renders the body of a dialog where the user decides whether imported items get a group and types
 * its name. The three state holders belong to the caller, and this code only reads and writes
 * their values, so the caller sees every change.
 */
package io.legado.app.ui.association

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.legado.app.ui.compose.component.AppAutoCompleteField
import io.legado.app.ui.compose.component.AppSwitch
import io.legado.app.ui.compose.theme.AppTheme
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.add_group
import legado.ui.generated.resources.custom_group_summary
import legado.ui.generated.resources.group_name
import org.jetbrains.compose.resources.stringResource

// Body of the import source group dialog: a clickable row that toggles the add-group switch,
// followed by the group name field with the known groups as suggestions.
@Composable
internal fun ImportSourceGroupDialogContent(
    addGroup: MutableState<Boolean>,
    groupName: MutableState<String>,
    groups: MutableState<List<String>>,
) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = AppTheme.DesignTokens.spacingDefault),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickable { addGroup.value = !addGroup.value }
                .padding(vertical = AppTheme.DesignTokens.spacingDefault),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the two texts all the width the switch leaves, so the switch sits at
            // the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(Res.string.add_group),
                    color = AppTheme.colors.primaryText,
                )
                Text(
                    text = stringResource(Res.string.custom_group_summary),
                    color = AppTheme.colors.secondaryText,
                )
            }
            // onCheckedChange is null, so the switch takes no input of its own. It only shows
            // addGroup.value, and the row's click above is the one place that value flips.
            AppSwitch(
                checked = addGroup.value,
                onCheckedChange = null,
                modifier = Modifier.padding(start = AppTheme.DesignTokens.spacingDefault),
            )
        }
        // Each edit is written straight into groupName. Suggestions come from groups.value, which
        // is read during composition, so a new list from the caller updates them. The field is
        // shown whether or not addGroup is on.
        AppAutoCompleteField(
            value = groupName.value,
            onValueChange = { groupName.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = stringResource(Res.string.group_name),
            values = groups.value
        )
    }
}
