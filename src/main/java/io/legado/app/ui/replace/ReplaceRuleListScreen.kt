/*
 * The replace rules list: search, drag to reorder or select, a row per rule (enable switch, edit,
 * menu), the selection bar and the title bar's add, groups, imports and help.
 */
package io.legado.app.ui.replace

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import io.legado.app.data.entities.ReplaceRule
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.compose.component.AppCheckbox
import io.legado.app.ui.compose.component.AppDropdownMenu
import io.legado.app.ui.compose.component.AppSearchField
import io.legado.app.ui.compose.component.AppSwitch
import io.legado.app.ui.compose.component.AppTitleBar
import io.legado.app.ui.compose.component.OverflowMenu
import io.legado.app.ui.compose.component.RuleManageScaffold
import io.legado.app.ui.compose.component.SelectAction
import io.legado.app.ui.compose.component.SelectActionBar
import io.legado.app.ui.compose.component.dragSelectable
import io.legado.app.ui.compose.theme.AppTheme
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.cancel
import legado.ui.generated.resources.create
import legado.ui.generated.resources.delete
import legado.ui.generated.resources.disable_selection
import legado.ui.generated.resources.draw
import legado.ui.generated.resources.edit
import legado.ui.generated.resources.enable_selection
import legado.ui.generated.resources.export_selection
import legado.ui.generated.resources.group_manage
import legado.ui.generated.resources.help
import legado.ui.generated.resources.ic_add
import legado.ui.generated.resources.ic_edit
import legado.ui.generated.resources.ic_more_vert
import legado.ui.generated.resources.import_local
import legado.ui.generated.resources.import_on_line
import legado.ui.generated.resources.ok
import legado.ui.generated.resources.replace_rule_title
import legado.ui.generated.resources.search
import legado.ui.generated.resources.selection_to_bottom
import legado.ui.generated.resources.selection_to_top
import legado.ui.generated.resources.sure_del
import legado.ui.generated.resources.to_bottom
import legado.ui.generated.resources.to_top
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Draws the replace rule list over the view model's rules, selection and search key, and sends
 * every change back to the view model. Rows can be reordered by long-press dragging and selected
 * by tap, checkbox or drag. The selection bar applies enable, move, export and delete to the
 * selected rules. Both delete paths, bulk and single, go through one confirmation dialog held in
 * confirmDelete. Screens outside the list, such as editing, imports, help and groups, are only
 * reported through the callbacks.
 */
@Composable
fun ReplaceRuleListScreen(
    viewModel: ReplaceRuleListViewModel,
    onBack: () -> Unit,
    onOpenEdit: () -> Unit,
    onEditRule: (Long) -> Unit,
    onOpenLocalImport: () -> Unit,
    onOpenUrlImport: () -> Unit,
    onOpenHelp: () -> Unit,
    onOpenGroupManage: () -> Unit,
    onExport: (List<ReplaceRule>) -> Unit,
) {
    val c = AppTheme.colors
    // Each flow is collected here, so a change in the view model recomposes the list, the title
    // bar and the selection bar.
    val rules by viewModel.rules.collectAsState()
    val selected by viewModel.selected.collectAsState()
    // searchKey is a mutable flow that the search field writes to directly.
    val key by viewModel.searchKey.collectAsState()
    // One list state is shared by the scaffold and dragSelectable, so drag selection works on the
    // same scroll position and items.
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Null means no dialog; a list means those rules are waiting for delete confirmation.
    var confirmDelete by remember { mutableStateOf<List<ReplaceRule>?>(null) }
    // Items are keyed by rule id, so rows keep their identity while they are moved.
    RuleManageScaffold(
        items = rules,
        key = { it.id },
        onMove = viewModel::move,
        modifier = Modifier.fillMaxSize(),
        listState = listState,
        listModifier = Modifier.dragSelectable(
            listState, scope,
            { i -> rules.getOrNull(i)?.let { it.id in selected } ?: false },
            { i, sel -> rules.getOrNull(i)?.let { viewModel.toggleSelect(it, sel) } },
        ),
        topBar = {
            AppTitleBar(
                title = stringResource(Res.string.replace_rule_title),
                onBack = onBack,
                searchContent = { AppSearchField(key, { viewModel.searchKey.value = it }, stringResource(Res.string.search)) },
            ) {
                // Opens the editor with no rule id, that is, for a new rule.
                IconButton(onClick = onOpenEdit) {
                    Icon(painterResource(Res.drawable.ic_add), stringResource(Res.string.create), tint = c.primaryText)
                }
                // Each entry closes the menu first and then runs its callback.
                OverflowMenu { dismiss ->
                    listOf(
                        Res.string.group_manage to onOpenGroupManage,
                        Res.string.import_local to onOpenLocalImport,
                        Res.string.import_on_line to onOpenUrlImport,
                        Res.string.help to onOpenHelp,
                    ).forEach { (label, action) ->
                        DropdownMenuItem(onClick = { dismiss(); action() }) { Text(stringResource(label), color = c.primaryText) }
                    }
                }
            }
        },
        bottomBar = {
            SelectActionBar(
                selectedCount = selected.size,
                totalCount = rules.size,
                onSelectAll = viewModel::selectAll,
                onInvertSelection = { viewModel.revertSelection() },
                mainActionText = stringResource(Res.string.delete),
                onMainAction = { confirmDelete = viewModel.selectedRules() },
                actions = listOf(
                    SelectAction(stringResource(Res.string.enable_selection)) { viewModel.enableSelection(true) },
                    SelectAction(stringResource(Res.string.disable_selection)) { viewModel.enableSelection(false) },
                    SelectAction(stringResource(Res.string.selection_to_top)) { viewModel.topSelection() },
                    SelectAction(stringResource(Res.string.selection_to_bottom)) { viewModel.bottomSelection() },
                    SelectAction(stringResource(Res.string.export_selection)) { onExport(viewModel.selectedRules()) },
                ),
            )
        },
    ) { rule ->
        var menu by remember { mutableStateOf(false) }
        // Read from the collected selection on each recomposition, so every toggle redraws the
        // check.
        val checked = rule.id in selected
        // A long-press drag reorders the rows. The order is persisted only when the drag stops,
        // and a plain tap flips the selection.
        Row(
            Modifier.fillMaxWidth().longPressDraggableHandle(onDragStopped = { viewModel.persistOrder() })
                .clickable { viewModel.toggleSelect(rule, !checked) }
                .padding(horizontal = AppTheme.DesignTokens.spacingDefault, vertical = AppTheme.DesignTokens.spacingXs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The checkbox calls the same toggle as the row tap, with its new value.
            AppCheckbox(checked, { viewModel.toggleSelect(rule, it) })
            Column(Modifier.weight(1f)) {
                // An unnamed rule shows its pattern instead, on one line with an ellipsis.
                Text(rule.name.ifEmpty { rule.pattern }, color = c.primaryText, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The group line appears only for a group that is not blank.
                rule.group?.takeIf { it.isNotBlank() }?.let { Text(it, color = c.secondaryText, fontSize = 12.sp, maxLines = 1) }
            }
            // Enables or disables this rule alone, whether or not it is selected.
            AppSwitch(rule.isEnabled, { viewModel.enable(rule, it) })
            IconButton(onClick = { onEditRule(rule.id) }) {
                Icon(painterResource(Res.drawable.ic_edit), stringResource(Res.string.edit), tint = c.primaryText)
            }
            // The box anchors the dropdown to the overflow button.
            Box {
                IconButton(onClick = { menu = true }) { Icon(painterResource(Res.drawable.ic_more_vert), null, tint = c.primaryText) }
                AppDropdownMenu(menu, { menu = false }) {
                    // Each entry closes the menu before acting.
                    DropdownMenuItem(onClick = { menu = false; viewModel.toTop(rule) }) { Text(stringResource(Res.string.to_top), color = c.primaryText) }
                    DropdownMenuItem(onClick = { menu = false; viewModel.toBottom(rule) }) { Text(stringResource(Res.string.to_bottom), color = c.primaryText) }
                    // A single delete also goes through the confirmation dialog, as a list with
                    // one rule.
                    DropdownMenuItem(onClick = { menu = false; confirmDelete = listOf(rule) }) { Text(stringResource(Res.string.delete), color = c.primaryText) }
                }
            }
        }
    }
    // The names are joined first and the text is cut to 300 characters, so a long selection ends
    // partway through a name. Confirming deletes the rules one at a time with viewModel.delete.
    confirmDelete?.let { list ->
        AppAlertDialog(
            onDismissRequest = { confirmDelete = null },
            title = stringResource(Res.string.draw),
            text = stringResource(Res.string.sure_del) + "\n" + list.joinToString("\n") { it.name.ifEmpty { it.pattern } }.take(300),
            confirmButton = AlertButton(stringResource(Res.string.ok)) { list.forEach(viewModel::delete) },
            dismissButton = AlertButton(stringResource(Res.string.cancel)),
        )
    }
}
