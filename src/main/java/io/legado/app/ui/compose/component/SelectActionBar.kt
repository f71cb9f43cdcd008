/*
 * Bottom bar of a selectable list: select-all checkbox with the count, invert, the main action
 * and an overflow menu of further actions on the selection.
 */
package io.legado.app.ui.compose.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.legado.app.ui.compose.theme.AppTheme
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.revert_selection
import legado.ui.generated.resources.select_all_count
import org.jetbrains.compose.resources.stringResource

/**
 * One overflow menu entry: its label and the handler that runs after the menu closes.
 */
data class SelectAction(val title: String, val onClick: () -> Unit)

/**
 * Later parameters are aliases for the earlier ones. onInvert defaults to onInvertSelection, and
 * deleteText defaults to deleteLabel, which defaults to mainActionText. onDelete defaults to
 * onMainAction, and menuActions defaults to actions.
 */
@Composable
fun SelectActionBar(
    selectedCount: Int,
    totalCount: Int,
    onSelectAll: (Boolean) -> Unit,
    onInvertSelection: () -> Unit = {},
    mainActionText: String = "",
    onMainAction: () -> Unit = {},
    actions: List<SelectAction> = emptyList(),
    onInvert: () -> Unit = onInvertSelection,
    deleteLabel: String = mainActionText,
    deleteText: String = deleteLabel,
    onDelete: () -> Unit = onMainAction,
    menuActions: List<SelectAction> = actions,
) {
    val c = AppTheme.colors
    // An empty list is never "all selected". With 0 of 0, allSelected is false, so a tap calls
    // onSelectAll(true). A count at or above the total counts as all selected. With 5 of 5, a tap
    // calls onSelectAll(false).
    val allSelected = totalCount > 0 && selectedCount >= totalCount
    Row(
        Modifier.fillMaxWidth().background(c.bottomBackground).padding(horizontal = AppTheme.DesignTokens.spacingXs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox and count form one clickable row. The checkbox itself gets a null handler,
        // so every tap goes through this row and asks for the opposite of allSelected.
        Row(Modifier.clickable { onSelectAll(!allSelected) }, verticalAlignment = Alignment.CenterVertically) {
            AppCheckbox(allSelected, null)
            Text(stringResource(Res.string.select_all_count, selectedCount, totalCount), color = c.primaryText)
        }
        Spacer(Modifier.weight(1f))
        AppTextButton(stringResource(Res.string.revert_selection), color = c.primaryText, onClick = onInvert)
        // The main action is hidden while its text is empty, which is the default, and disabled
        // while nothing is selected.
        if (deleteText.isNotEmpty()) AppTextButton(deleteText, enabled = selectedCount > 0, onClick = onDelete)
        // Every menu entry closes the menu before running its action. Entries are disabled and
        // drawn in the secondary text colour while the selection is empty.
        if (menuActions.isNotEmpty()) OverflowMenu { dismiss ->
            menuActions.forEach { a ->
                DropdownMenuItem(onClick = { dismiss(); a.onClick() }, enabled = selectedCount > 0) { Text(a.title, color = if (selectedCount > 0) c.primaryText else c.secondaryText) }
            }
        }
    }
}
