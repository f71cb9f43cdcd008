/*
 * Draws the management screen for TXT table-of-contents rules from an incoming state object and
 * forwards every user intent to TxtTocRuleUiActions. The only data it keeps itself is whether
 * dialogs and menus are showing. TxtTocRuleScreen places the rule list inside RuleManageScaffold
 * with a drag-to-select modifier and a selection bar on top. Each row is drawn by TxtTocRuleItem
 * inside the scaffold's RuleItemScope, which lets the row be long-press dragged. Deleting a whole
 * selection and deleting a single rule each go through their own confirmation dialog, driven by
 * two remembered state values.
 */
package io.legado.app.ui.book.toc.rule

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.unit.sp
import io.legado.app.data.entities.TxtTocRule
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
import io.legado.app.ui.compose.theme.AppTheme.DesignTokens
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.cancel
import legado.ui.generated.resources.create
import legado.ui.generated.resources.delete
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
import legado.ui.generated.resources.ok
import legado.ui.generated.resources.sure_del
import legado.ui.generated.resources.to_bottom
import legado.ui.generated.resources.to_top
import legado.ui.generated.resources.txt_toc_rule
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Holds no rule data of its own. The list and the set of selected ids come from state, and every
 * change is sent back through actions, so the screen redraws only when the caller supplies a new
 * state.
 */
@Composable
fun TxtTocRuleScreen(
    state: TxtTocRuleUiState,
    actions: TxtTocRuleUiActions
) {
    val tocRules = state.tocRules
    val selected = state.selected
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // A non-null pendingDeleteRule both shows the single-rule dialog and names its target. Both
    // values are remembered, so they survive recomposition but reset when the screen leaves
    // composition.
    var pendingDeleteRule by remember { mutableStateOf<TxtTocRule?>(null) }
    var showDeleteConfirm by remember { mutableStateOf(false) }

    // Drag selection works with list indices, which are mapped back to rules by their position in
    // tocRules. getOrNull turns an index beyond the list into "not selected" and a no-op update
    // instead of a crash. Selection is checked by id, so a rule stays selected after it is
    // reordered.
    val dragSelectModifier = Modifier.dragSelectable(
        listState = listState,
        coroutineScope = scope,
        getIsSelected = { index ->
            tocRules.getOrNull(index)?.let { rule -> rule.id in selected } ?: false
        },
        onUpdateSelecting = { index, select ->
            tocRules.getOrNull(index)?.let { rule ->
                actions.onToggleSelect(rule, select)
            }
        }
    )

    // Keying rows by id keeps per-row state, such as an open menu, attached to the same rule while
    // it moves. onMove only passes the from/to indices. The new order is saved separately when the
    // drag stops.
    RuleManageScaffold(
        items = tocRules,
        key = { it.id },
        onMove = { from, to -> actions.onMove(from, to) },
        listState = listState,
        listModifier = dragSelectModifier,
        title = { TxtTocRuleScreenTitle(actions = actions) },
        selectionRow = {
            SelectBar(
                selected = selected,
                tocRules = tocRules,
                actions = actions,
                onDelete = { showDeleteConfirm = true }
            )
        }
    ) { rule ->
        TxtTocRuleItem(
            item = rule,
            checked = rule.id in selected,
            actions = actions,
            onDelete = { pendingDeleteRule = rule }
        )
    }

    // Confirming here deletes every selected rule at once through onDelSelection. The message
    // lists no names because the selection can be large.
    if (showDeleteConfirm) {
        AppAlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            title = stringResource(Res.string.draw),
            text = stringResource(Res.string.sure_del),
            confirmButton = AlertButton(stringResource(Res.string.ok)) {
                actions.onDelSelection()
            },
            dismissButton = AlertButton(stringResource(Res.string.cancel)) {}
        )
    }

    // The single-rule dialog adds the rule's name on its own line under the confirmation text, so
    // the user can see which entry will go.
    pendingDeleteRule?.let { rule ->
        AppAlertDialog(
            onDismissRequest = { pendingDeleteRule = null },
            title = stringResource(Res.string.draw),
            text = stringResource(Res.string.sure_del) + "\n" + rule.name,
            confirmButton = AlertButton(stringResource(Res.string.ok)) {
                actions.onDel(rule)
            },
            dismissButton = AlertButton(stringResource(Res.string.cancel)) {}
        )
    }
}

/**
 * Puts the add and overflow actions into the title bar, and sends the back button straight to
 * actions.onBack.
 */
@Composable
private fun TxtTocRuleScreenTitle(
    actions: TxtTocRuleUiActions
) {
    AppTitleBar(
        title = stringResource(Res.string.txt_toc_rule),
        onBack = actions::onBack,
        actions = { TxtTocRuleActions(actions = actions) }
    )
}

/**
 * Delete is the bar's main action, but it only raises the parent's showDeleteConfirm flag, so
 * nothing is removed until the dialog is confirmed.
 */
@Composable
private fun SelectBar(
    selected: Set<Long>,
    tocRules: List<TxtTocRule>,
    actions: TxtTocRuleUiActions,
    onDelete: () -> Unit
) {
    // Enable and disable share one action and differ only by the Boolean they pass. The list is
    // rebuilt on each recomposition so its labels follow the current string resources.
    val selectActions = listOf(
        SelectAction(stringResource(Res.string.enable_selection)) { actions.onEnableSelection(true) },
        SelectAction(stringResource(Res.string.disable_selection)) { actions.onEnableSelection(false) },
        SelectAction(stringResource(Res.string.export_selection)) { actions.onExportSelection() }
    )
    
    // Counts are passed rather than the sets themselves. For example, 3 of 10 selected gives
    // selectedCount 3 and totalCount 10, and the bar works out its select-all display from those
    // two numbers.
    SelectActionBar(
        selectedCount = selected.size,
        totalCount = tocRules.size,
        onSelectAll = { actions.onSelectAll(it) },
        onInvertSelection = { actions.onRevertSelection() },
        mainActionText = stringResource(Res.string.delete),
        onMainAction = onDelete,
        actions = selectActions
    )
}

@Composable
private fun TxtTocRuleActions(
    actions: TxtTocRuleUiActions
) {
    IconButton(onClick = { actions.onAddRule() }) {
        Icon(
            painter = painterResource(Res.drawable.ic_add),
            contentDescription = stringResource(Res.string.create),
            tint = AppTheme.colors.primaryText
        )
    }
    // Each item first calls the lambda that OverflowMenu hands it and then runs its import or help
    // action, so that call always happens before the action starts.
    OverflowMenu {
        DropdownMenuItem(
            onClick = {
                it()
                actions.onImportLocal()
            }
        ) {
            Text(text = stringResource(Res.string.import_local), color = AppTheme.colors.primaryText)
        }
        DropdownMenuItem(
            onClick = {
                it()
                actions.onImportOnline()
            }
        ) {
            Text(text = stringResource(Res.string.import_on_line), color = AppTheme.colors.primaryText)
        }
        DropdownMenuItem(
            onClick = {
                it()
                actions.onImportDefault()
            }
        ) {
            Text(text = stringResource(Res.string.import_default_rule), color = AppTheme.colors.primaryText)
        }
        DropdownMenuItem(
            onClick = {
                it()
                actions.onHelp()
            }
        ) {
            Text(text = stringResource(Res.string.help), color = AppTheme.colors.primaryText)
        }
    }
}

/**
 * Declared on RuleItemScope so the row can use longPressDraggableHandle, which exists only inside
 * the scaffold's reorderable list.
 */
@Composable
private fun RuleItemScope.TxtTocRuleItem(
    item: TxtTocRule,
    checked: Boolean,
    actions: TxtTocRuleUiActions,
    onDelete: () -> Unit
) {
    val colors = AppTheme.colors
    // Each row keeps its own menu flag, so opening one row's menu never affects another row.
    var showMenu by remember { mutableStateOf(false) }

    // The whole row acts as the drag handle. onDragStop calls onPersistOrder once per completed
    // drag, while the intermediate moves go through the scaffold's onMove.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .longPressDraggableHandle(onDragStop = { actions.onPersistOrder() })
            .padding(horizontal = DesignTokens.spacingDefault, vertical = DesignTokens.spacingXs)
    ) {
        // Clicking anywhere on the row flips the selection by sending the opposite of the current
        // state. For example, an unchecked row sends onToggleSelect(item, true). The checkbox
        // instead passes the value it reports directly.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { actions.onToggleSelect(item, !checked) },
            verticalAlignment = Alignment.CenterVertically
        ) {
            AppCheckbox(
                checked = checked,
                onCheckedChange = { actions.onToggleSelect(item, it) }
            )
            Text(
                text = item.name,
                modifier = Modifier.weight(1f),
                color = colors.primaryText,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The switch changes only the rule's enable flag through onEnableRule and has no
            // effect on whether the row is selected.
            AppSwitch(
                checked = item.enable,
                onCheckedChange = { actions.onEnableRule(item, it) }
            )
            Spacer(modifier = Modifier.width(DesignTokens.spacingDefault))
            IconButton(onClick = { actions.onEditRule(item) }) {
                Icon(
                    painter = painterResource(Res.drawable.ic_edit),
                    contentDescription = stringResource(Res.string.edit),
                    tint = colors.primaryText
                )
            }
            Box {
                IconButton(onClick = { showMenu = true }) {
                    Icon(
                        painter = painterResource(Res.drawable.ic_more_vert),
                        contentDescription = stringResource(Res.string.more_menu),
                        modifier = Modifier.size(24.dp),
                        tint = colors.primaryText
                    )
                }
                // Every menu item clears showMenu before calling its action, so the menu closes
                // even if the action changes the list.
                AppDropdownMenu(
                    expanded = showMenu,
                    onDismissRequest = { showMenu = false }
                ) {
                    DropdownMenuItem(
                        onClick = {
                            showMenu = false
                            actions.onToTop(item)
                        }
                    ) {
                        Text(text = stringResource(Res.string.to_top), color = colors.primaryText)
                    }
                    DropdownMenuItem(
                        onClick = {
                            showMenu = false
                            actions.onToBottom(item)
                        }
                    ) {
                        Text(text = stringResource(Res.string.to_bottom), color = colors.primaryText)
                    }
                    // This item does not delete anything itself. onDelete sets pendingDeleteRule
                    // in TxtTocRuleScreen, which opens the confirmation dialog for this one rule.
                    DropdownMenuItem(
                        onClick = {
                            showMenu = false
                            onDelete()
                        }
                    ) {
                        Text(text = stringResource(Res.string.delete), color = colors.primaryText)
                    }
                }
            }
        }
        // The example line appears only when example is neither null nor empty. This check is what
        // makes the non-null assertion below hold.
        if (!item.example.isNullOrEmpty()) {
            Text(
                text = item.example!!,
                modifier = Modifier.padding(start = DesignTokens.spacingDefault),
                color = colors.secondaryText,
                fontSize = 12.sp
            )
        }
    }
}
