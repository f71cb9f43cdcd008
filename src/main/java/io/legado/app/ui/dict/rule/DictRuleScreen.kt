/*
 * Renders the management screen for dictionary rules: a reorderable list with selection, a per-row
 * enable switch, edit and delete, a title bar with add and import actions, and a bottom bar for
 * bulk actions on the selection. Data arrives in DictRuleUiState and every user intent leaves
 * through DictRuleUiActions, so the composables never change rules themselves. The only local
 * state is the rule waiting for delete confirmation and each row's menu flag. Rule names serve as
 * identity throughout: for selection, list keys and edit navigation.
 */
package io.legado.app.ui.dict.rule

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.legado.app.data.entities.DictRule
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.compose.component.AppCheckbox
import io.legado.app.ui.compose.component.AppDropdownMenu
import io.legado.app.ui.compose.component.AppSwitch
import io.legado.app.ui.compose.component.AppTitleBar
import io.legado.app.ui.compose.component.OverflowMenu
import io.legado.app.ui.compose.component.RuleManageScaffold
import io.legado.app.ui.compose.component.SelectAction
import io.legado.app.ui.compose.component.SelectActionBar
import io.legado.app.ui.compose.component.dragSelectable
import io.legado.app.ui.compose.reorderable.RuleItemScope
import io.legado.app.ui.compose.theme.AppTheme
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.create
import legado.ui.generated.resources.delete
import legado.ui.generated.resources.dict_rule
import legado.ui.generated.resources.disable_selection
import legado.ui.generated.resources.draw
import legado.ui.generated.resources.edit
import legado.ui.generated.resources.enable_selection
import legado.ui.generated.resources.export_selection
import legado.ui.generated.resources.help
import legado.ui.generated.resources.ic_add
import legado.ui.generated.resources.ic_edit
import legado.ui.generated.resources.ic_more_vert
import legado.ui.generated.resources.import_default_rule
import legado.ui.generated.resources.import_local
import legado.ui.generated.resources.import_on_line
import legado.ui.generated.resources.more_menu
import legado.ui.generated.resources.no
import legado.ui.generated.resources.sure_del
import legado.ui.generated.resources.yes
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Builds the list, its bars and the delete confirmation from the current state, and forwards each
 * user gesture to the matching action.
 */
@Composable
fun DictRuleScreen(
    state: DictRuleUiState,
    actions: DictRuleUiActions
) {
    val items = state.dictRules
    // Selection holds rule names rather than rule objects, so a row counts as checked when its
    // name is in this collection.
    val selectedNames = state.selected
    val lazyListState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // When this holds a rule, the confirmation dialog below is shown. It is kept with remember, so
    // it lasts across recompositions but not across a configuration change.
    var pendingDelete by remember { mutableStateOf<DictRule?>(null) }

    // Drag across rows to select or deselect them by list index
    val dragSelectModifier = Modifier.dragSelectable(
        lazyListState,
        scope,
        { index -> items.getOrNull(index)?.let { selectedNames.contains(it.name) } ?: false },
        { index, selected ->
            items.getOrNull(index)?.let { item ->
                actions.onToggleSelected(item, selected)
            }
        }
    )

    // Rows are keyed by name, so per-row remembered state such as the menu flag stays with the
    // same rule when rows move. Moves are forwarded live through onMoveItem, while saving the
    // order happens separately when a row's drag stops.
    RuleManageScaffold(
        items = items,
        key = { it.name },
        onMove = actions::onMoveItem,
        topBar = {
            AppTitleBar(
                stringResource(Res.string.dict_rule),
                { actions.onBack() }
            ) {
                // Fills the title bar's trailing slot with the add button and the import and help
                // menu.
                DictRuleActions(actions)
            }
        },
        bottomBar = {
            SelectActionBar(
                selectedCount = selectedNames.size,
                totalCount = items.size,
                onSelectAll = { checked -> actions.onSelectAll(checked) },
                onInvert = actions::onRevertSelection,
                onDelete = actions::onDeleteSelection,
                deleteText = stringResource(Res.string.delete),
                menuActions = listOf(
                    SelectAction(
                        title = stringResource(Res.string.enable_selection),
                        onClick = actions::onEnableSelection
                    ),
                    SelectAction(
                        title = stringResource(Res.string.disable_selection),
                        onClick = actions::onDisableSelection
                    ),
                    SelectAction(
                        title = stringResource(Res.string.export_selection),
                        onClick = actions::onExportSelection
                    )
                )
            )
        },
        listState = lazyListState,
        listModifier = dragSelectModifier
    ) { item ->
        val checked = selectedNames.contains(item.name)
        // The row's delete entry only records the rule here; nothing is deleted until the dialog
        // below is confirmed.
        DictRuleItem(
            item = item,
            checked = checked,
            actions = actions,
            onDelete = { pendingDelete = item }
        )
    }
    // The dialog message puts the confirmation text on the first line and the rule name on the
    // second, for example "<sure_del>\nMyDict" for a rule named MyDict. Dismissing by tapping
    // outside clears pendingDelete, and confirming forwards the rule to onDeleteRule.
    pendingDelete?.let { item ->
        AppAlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = stringResource(Res.string.draw),
            text = "${stringResource(Res.string.sure_del)}\n${item.name}",
            confirmButton = AlertButton(
                text = stringResource(Res.string.yes),
                onClick = { actions.onDeleteRule(item) }
            ),
            dismissButton = AlertButton(
                text = stringResource(Res.string.no),
                onClick = {}
            )
        )
    }
}

/**
 * Title bar actions: one add button and an overflow menu with three import sources and help.
 */
@Composable
private fun DictRuleActions(
    actions: DictRuleUiActions
) {
    val colors = AppTheme.colors
    IconButton(onClick = actions::onAddRule) {
        Icon(
            painter = painterResource(Res.drawable.ic_add),
            contentDescription = stringResource(Res.string.create),
            tint = colors.primaryText
        )
    }
    // Each menu entry calls dismiss before its action, so the menu is already closed when the
    // action opens a picker, dialog or other screen.
    OverflowMenu { dismiss ->
        DropdownMenuItem(onClick = {
            dismiss()
            actions.onImportLocal()
        }) {
            Text(stringResource(Res.string.import_local), color = colors.primaryText)
        }
        DropdownMenuItem(onClick = {
            dismiss()
            actions.onImportOnline()
        }) {
            Text(stringResource(Res.string.import_on_line), color = colors.primaryText)
        }
        DropdownMenuItem(onClick = {
            dismiss()
            actions.onImportDefault()
        }) {
            Text(stringResource(Res.string.import_default_rule), color = colors.primaryText)
        }
        DropdownMenuItem(onClick = {
            dismiss()
            actions.onHelp()
        }) {
            Text(stringResource(Res.string.help), color = colors.primaryText)
        }
    }
}

/**
 * Draws one rule row. It is an extension on RuleItemScope because that scope supplies
 * longPressDraggableHandle, which ties this row into the list's reordering.
 */
@Composable
private fun RuleItemScope.DictRuleItem(
    item: DictRule,
    checked: Boolean,
    actions: DictRuleUiActions,
    onDelete: () -> Unit
) {
    val colors = AppTheme.colors
    // Each row has its own menu flag, so opening one row's menu never affects another row.
    var menuExpanded by remember { mutableStateOf(false) }
    // Modifier order matters here. The drag handle and clickable come before padding, so both a
    // long press and a tap respond across the whole row, padding included.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .longPressDraggableHandle(
                onDragStopped = actions::onPersistOrder
            )
            .clickable {
                // A tap on the row flips selection by sending the opposite of the current checked
                // value. For example, an unchecked row sends true.
                actions.onToggleSelected(item, !checked)
            }
            .padding(
                horizontal = AppTheme.DesignTokens.spacingDefault,
                vertical = AppTheme.DesignTokens.spacingXs
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checkbox passes its new value straight through, so it and the row tap go through the
        // same onToggleSelected call.
        AppCheckbox(
            checked = checked,
            onCheckedChange = {
                actions.onToggleSelected(item, it)
            }
        )
        // The weight lets the name take all the width left over, which pushes the controls to the
        // end of the row. Long names are cut to one line with an ellipsis.
        Text(
            text = item.name,
            modifier = Modifier.weight(1f),
            color = colors.primaryText,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The switch shows the rule's stored enabled flag and asks for it to change. It does not
        // touch selection, unlike a tap elsewhere on the row.
        AppSwitch(
            checked = item.enabled,
            onCheckedChange = {
                actions.onUpdateRuleEnabled(item, it)
            }
        )
        Spacer(Modifier.width(AppTheme.DesignTokens.spacingDefault))
        // Editing is requested by name only, so the edit path must look the rule up again by that
        // name.
        IconButton(onClick = { actions.onEditRule(item.name) }) {
            Icon(
                painter = painterResource(Res.drawable.ic_edit),
                contentDescription = stringResource(Res.string.edit),
                tint = colors.primaryText
            )
        }

        // The Box wraps both the more button and the dropdown so the menu opens anchored to that
        // button.
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(onClick = { menuExpanded = true }) {
                Icon(
                    painter = painterResource(Res.drawable.ic_more_vert),
                    contentDescription = stringResource(Res.string.more_menu),
                    modifier = Modifier.size(24.dp),
                    tint = colors.primaryText
                )
            }
            AppDropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { menuExpanded = false }
            ) {
                // The menu closes first, and then onDelete hands the rule to the screen, which
                // shows the confirmation dialog.
                DropdownMenuItem(onClick = {
                    menuExpanded = false
                    onDelete()
                }) {
                    Text(stringResource(Res.string.delete), color = colors.primaryText)
                }
            }
        }
    }
}
