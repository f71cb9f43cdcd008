/*
 * Shows the list of source filter rules in a reorderable list that supports drag selection, with
 * search, a bar for acting on the selection, and per-row switches and menus. The screen only reads
 * SourceFilterRuleUiState (rules, the ids of selected rules and the search key), and every change
 * is sent through SourceFilterRuleUiActions. The only state kept here is local: which confirmation
 * dialog is open. Deleting always takes two steps: a button or menu item sets a flag or a pending
 * rule, and the matching dialog calls the delete action only on confirm. Reordering forwards the
 * scaffold's onMove to onMoveItem, and each row's drag handle calls onPersistOrder when the drag
 * stops.
 */
package io.legado.app.ui.book.filter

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
import io.legado.app.data.entities.SourceFilterRule
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.compose.component.AppDropdownMenu
import io.legado.app.ui.compose.component.AppCheckbox
import io.legado.app.ui.compose.component.AppSearchField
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
import legado.ui.generated.resources.add
import legado.ui.generated.resources.cancel
import legado.ui.generated.resources.delete
import legado.ui.generated.resources.delete_all
import legado.ui.generated.resources.disable_selection
import legado.ui.generated.resources.draw
import legado.ui.generated.resources.edit
import legado.ui.generated.resources.enable_selection
import legado.ui.generated.resources.export_selection
import legado.ui.generated.resources.ic_add
import legado.ui.generated.resources.ic_edit
import legado.ui.generated.resources.ic_more_vert
import legado.ui.generated.resources.import_local
import legado.ui.generated.resources.import_on_line
import legado.ui.generated.resources.more_menu
import legado.ui.generated.resources.ok
import legado.ui.generated.resources.search
import legado.ui.generated.resources.selection_to_bottom
import legado.ui.generated.resources.selection_to_top
import legado.ui.generated.resources.source_filter_rule
import legado.ui.generated.resources.source_filter_rule_delete_all_confirm
import legado.ui.generated.resources.source_filter_rule_empty
import legado.ui.generated.resources.sure_del
import legado.ui.generated.resources.to_bottom
import legado.ui.generated.resources.to_top
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Takes state and actions as parameters so that all rule data and all effects stay outside this
 * composable.
 */
@Composable
fun SourceFilterRuleScreen(
    state: SourceFilterRuleUiState,
    actions: SourceFilterRuleUiActions,
) {
    val rules = state.rules
    // Selection is kept as rule ids rather than rule objects, so every check below is
    // selected.contains(item.id).
    val selected = state.selected
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // These dialog flags live in remember state, not in the UI state, so they reset when the
    // screen leaves composition.
    var showDeleteSelectionConfirm by remember { mutableStateOf(false) }
    var showDeleteAllConfirm by remember { mutableStateOf(false) }
    var pendingDeleteRule by remember { mutableStateOf<SourceFilterRule?>(null) }
    // Resolved here in composable scope, because stringResource cannot be called inside the
    // scaffold's non-composable parameters.
    val emptyText = stringResource(Res.string.source_filter_rule_empty)

    // Rows are keyed by id. The drag-select modifier maps a list index back to a rule with
    // getOrNull, so an index past the end reads as unselected and toggles nothing.
    RuleManageScaffold(
        items = rules,
        keyOf = { it.id },
        onMove = { from, to -> actions.onMoveItem(from, to) },
        topBar = {
            AppTitleBar(
                title = stringResource(Res.string.source_filter_rule),
                onBack = { actions.onBack() },
                searchContent = {
                    AppSearchField(
                        state.searchKey,
                        { actions.onSearchKeyChange(it) },
                        stringResource(Res.string.search),
                    )
                },
            ) {
                // Delete-all in the overflow menu only raises showDeleteAllConfirm; the deletion
                // itself happens in the dialog further down.
                SourceFilterRuleActions(actions, { showDeleteAllConfirm = true })
            }
        },
        bottomBar = {
            SelectActionBar(
                selectedCount = selected.size,
                totalCount = rules.size,
                onSelectAll = actions::onSelectAll,
                onInvertSelection = actions::onRevertSelection,
                deleteLabel = stringResource(Res.string.delete),
                onDelete = { showDeleteSelectionConfirm = true },
                actions = listOf(
                    SelectAction(stringResource(Res.string.enable_selection), actions::onEnableSelection),
                    SelectAction(stringResource(Res.string.disable_selection), actions::onDisableSelection),
                    SelectAction(stringResource(Res.string.selection_to_top), actions::onTopSelect),
                    SelectAction(stringResource(Res.string.selection_to_bottom), actions::onBottomSelect),
                    SelectAction(stringResource(Res.string.export_selection), actions::onExportSelection),
                ),
            )
        },
        emptyText = emptyText,
        listState = listState,
        listModifier = Modifier.dragSelectable(
            listState,
            scope,
            { index -> rules.getOrNull(index)?.let { selected.contains(it.id) } ?: false },
            { index, dragSelected ->
                rules.getOrNull(index)?.let { actions.onToggleSelected(it, dragSelected) }
            },
        ),
    ) { item ->
        SourceFilterRuleItem(item, selected.contains(item.id), actions) {
            // The row's delete only records the rule; the dialog that opens when pendingDeleteRule
            // is non-null asks before onDeleteRule runs.
            pendingDeleteRule = item
        }
    }

    // Confirming deletes every selected rule through onDeleteSelection; dismissing the dialog sets
    // the flag back to false.
    if (showDeleteSelectionConfirm) {
        AppAlertDialog(
            onDismissRequest = { showDeleteSelectionConfirm = false },
            title = stringResource(Res.string.draw),
            text = stringResource(Res.string.sure_del),
            confirmButton = AlertButton(stringResource(Res.string.ok)) { actions.onDeleteSelection() },
            dismissButton = AlertButton(stringResource(Res.string.cancel)) {},
        )
    }
    // Confirming calls onDeleteAll, which applies to all rules and not only the selected ones.
    if (showDeleteAllConfirm) {
        AppAlertDialog(
            onDismissRequest = { showDeleteAllConfirm = false },
            title = stringResource(Res.string.delete_all),
            text = stringResource(Res.string.source_filter_rule_delete_all_confirm),
            confirmButton = AlertButton(stringResource(Res.string.ok)) { actions.onDeleteAll() },
            dismissButton = AlertButton(stringResource(Res.string.cancel)) {},
        )
    }
    // Adds the rule's name to the prompt on a new line; for a rule named "ads", the sure_del text
    // is followed by a line reading "ads". Setting the rule to null on dismiss hides the dialog.
    pendingDeleteRule?.let { rule ->
        AppAlertDialog(
            onDismissRequest = { pendingDeleteRule = null },
            title = stringResource(Res.string.draw),
            text = stringResource(Res.string.sure_del) + "\n" + rule.name,
            confirmButton = AlertButton(stringResource(Res.string.ok)) { actions.onDeleteRule(rule) },
            dismissButton = AlertButton(stringResource(Res.string.cancel)) {},
        )
    }
}

/**
 * Title bar actions: an add button, plus an overflow menu for importing and deleting all.
 */
@Composable
private fun SourceFilterRuleActions(
    actions: SourceFilterRuleUiActions,
    onRequestDeleteAll: () -> Unit,
) {
    val colors = AppTheme.colors
    IconButton(onClick = actions::onAddRule) {
        Icon(painterResource(Res.drawable.ic_add), stringResource(Res.string.add), tint = colors.primaryText)
    }
    // Each item calls dismiss before its action, so the menu is already closed when the action
    // runs.
    OverflowMenu { dismiss ->
        DropdownMenuItem(
            onClick = { dismiss(); actions.onImportLocal() },
        ) { Text(stringResource(Res.string.import_local), color = colors.primaryText) }
        DropdownMenuItem(
            onClick = { dismiss(); actions.onImportOnline() },
        ) { Text(stringResource(Res.string.import_on_line), color = colors.primaryText) }
        // Goes through the screen's callback instead of an action, so that the confirmation dialog
        // stays in charge of the actual deletion.
        DropdownMenuItem(
            onClick = { dismiss(); onRequestDeleteAll() },
        ) { Text(stringResource(Res.string.delete_all), color = colors.primaryText) }
    }
}

/**
 * Draws one rule row; the RuleItemScope receiver supplies longPressDraggableHandle.
 */
@Composable
private fun RuleItemScope.SourceFilterRuleItem(
    item: SourceFilterRule,
    checked: Boolean,
    actions: SourceFilterRuleUiActions,
    onDelete: () -> Unit,
) {
    val colors = AppTheme.colors
    // Each row keeps its own menu flag, so opening one row's menu does not affect the other rows.
    var showMenu by remember { mutableStateOf(false) }
    // Padding is applied after clickable, so a tap anywhere in the padded area also toggles
    // selection, while a long press starts a drag.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .longPressDraggableHandle(onDragStopped = { actions.onPersistOrder() })
            .clickable { actions.onToggleSelected(item, !checked) }
            .padding(
                horizontal = AppTheme.DesignTokens.spacingDefault,
                vertical = AppTheme.DesignTokens.spacingXs,
            ),
    ) {
        // The checkbox passes the new value it receives, and a tap on the row passes !checked;
        // both go to onToggleSelected.
        AppCheckbox(checked = checked, onCheckedChange = { actions.onToggleSelected(item, it) })
        // Falls back to the pattern when the name is empty: a rule with name "" and pattern "abc"
        // shows "abc". Weight 1f gives the text the width the trailing controls leave free.
        Text(
            text = item.name.ifEmpty { item.pattern },
            modifier = Modifier.weight(1f),
            color = colors.primaryText,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The switch changes whether the rule is enabled, independently of whether it is selected.
        AppSwitch(
            checked = item.enabled,
            onCheckedChange = { actions.onToggleEnabled(item, it) },
        )
        Spacer(Modifier.width(AppTheme.DesignTokens.spacingDefault))
        // Opening the editor is left entirely to onEditRule.
        IconButton(onClick = { actions.onEditRule(item) }) {
            Icon(painterResource(Res.drawable.ic_edit), stringResource(Res.string.edit), tint = colors.primaryText)
        }
        // The Box anchors the dropdown to the more button, so the menu opens next to it.
        Box {
            IconButton(onClick = { showMenu = true }) {
                Icon(
                    painter = painterResource(Res.drawable.ic_more_vert),
                    contentDescription = stringResource(Res.string.more_menu),
                    modifier = Modifier.size(24.dp),
                    tint = colors.primaryText,
                )
            }
            AppDropdownMenu(
                expanded = showMenu,
                onDismissRequest = { showMenu = false },
            ) {
                // Each menu entry sets showMenu to false before calling its action.
                DropdownMenuItem(
                    onClick = {
                        showMenu = false
                        actions.onToTop(item)
                    },
                ) {
                    Text(stringResource(Res.string.to_top), color = colors.primaryText)
                }
                DropdownMenuItem(
                    onClick = {
                        showMenu = false
                        actions.onToBottom(item)
                    },
                ) {
                    Text(stringResource(Res.string.to_bottom), color = colors.primaryText)
                }
                // Calls the onDelete passed in, which on this screen sets pendingDeleteRule rather
                // than deleting straight away.
                DropdownMenuItem(
                    onClick = {
                        showMenu = false
                        onDelete()
                    },
                ) {
                    Text(stringResource(Res.string.delete), color = colors.primaryText)
                }
            }
        }
    }
}
