/*
 * Shows the filter rules for one scope in a dialog, where the user can add, edit, switch on or off
 * and delete rules, and can hand off to full management through onManageAll. The rules are kept in
 * Compose state and are loaded again through queryRules on the IO dispatcher when scope changes
 * and after each save or delete. Three state fields choose which overlay is open: addingNew or
 * editing opens the edit dialog, and pendingDelete opens a confirmation. SourceFilterRuleListItem
 * draws each row and passes toggle, edit and delete actions back through callbacks.
 */
package io.legado.app.ui.book.filter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import io.legado.app.data.entities.SourceFilterRule
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.component.AppDialogSizes
import io.legado.app.ui.compose.component.AppDropdownMenu
import io.legado.app.ui.compose.component.AppSwitch
import io.legado.app.ui.compose.component.AppTextButton
import io.legado.app.ui.compose.component.DialogTitleBar
import io.legado.app.ui.compose.component.RuleManageScaffold
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.compose.theme.AppTheme
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import legado.ui.generated.resources.*
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * 书源过滤规则列表对话框。
 *
 * @param scope 规则作用域，用于加载与编辑对应的规则。
 * @param onManageAll 打开全部规则管理。
 * @param onDismiss 关闭对话框。
 */
@Composable
fun SourceFilterRuleListDialog(
    scope: String?,
    onManageAll: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = AppTheme.colors
    val coroutineScope = rememberCoroutineScope()
    // Starts empty, so the first frame shows the empty text until the first load finishes.
    var rules by remember { mutableStateOf<List<SourceFilterRule>>(emptyList()) }
    var addingNew by remember { mutableStateOf(false) }
    // Holds the rule being edited, or null when nothing is being edited or a new rule is being
    // added.
    var editing by remember { mutableStateOf<SourceFilterRule?>(null) }
    // Holds the rule waiting for delete confirmation, or null when no confirmation is shown.
    var pendingDelete by remember { mutableStateOf<SourceFilterRule?>(null) }

    // Runs the query off the main thread on the composition's coroutine scope. It assigns the
    // result when the query returns, which makes the list recompose. If two calls overlap, each
    // one assigns its result when it finishes.
    fun reload() {
        coroutineScope.launch { rules = withContext(ioDispatcher) { loadRulesInScope(scope.orEmpty()) } }
    }

    // Keyed on scope, so it loads once on entry and again whenever scope changes.
    LaunchedEffect(scope) { reload() }

    // isNew is read when the callback runs, not when the lambda is built. A null editing means the
    // add path, so saving from the add dialog passes true and saving an existing rule passes
    // false. reload runs only after the save returns, because it follows withContext in the same
    // coroutine.
    val onSaveRule: (SourceFilterRule) -> Unit = { saved ->
        // 执行：持久化保存
        val isNew = editing == null
        coroutineScope.launch { withContext(ioDispatcher) { saveSourceFilterRule(saved, isNew) }
                        reload()
                       }
    }

    AppDialog(onDismissRequest = onDismiss, properties = AppDialogSizes.properties()) {
        Surface(modifier = Modifier.appDialogSize(true), shape = AppTheme.DesignTokens.shapeDefault, color = colors.fillet) {
            // The key is the rule id, so each row keeps its own remembered state across reloads.
            // onMove ignores moves, so the order of the list comes only from the query.
            RuleManageScaffold(
                items = rules,
                key = { it.id },
                onMove = { _, _ -> },
                header = {
                    DialogTitleBar(
                        title = stringResource(Res.string.source_filter_rule),
                        onDismiss = onDismiss,
                        actions = {
                            IconButton(onClick = { addingNew = true }) {
                                // Sets only addingNew and leaves editing null, so the save path
                                // treats the result as a new rule.
                                Icon(painterResource(Res.drawable.ic_add), stringResource(Res.string.add), tint = colors.primaryText)
                            }
                        },
                    )
                },
                footer = {
                    Row(Modifier.fillMaxWidth().padding(horizontal = AppTheme.DesignTokens.spacingDefault), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                        AppTextButton(
                            text = stringResource(Res.string.close),
                            onClick = onDismiss, color = colors.secondaryText,
                        )
                        // Calls onManageAll without calling onDismiss, so this dialog does not
                        // close itself here.
                        AppTextButton(
                            text = stringResource(Res.string.source_filter_rule_manage),
                            onClick = onManageAll,
                        )
                    }
                },
                emptyText = stringResource(Res.string.source_filter_rule_no_match),
            ) { rule ->
                SourceFilterRuleListItem(
                    item = rule,
                    onToggleEnabled = { enabled ->
                        rule.enabled = enabled
                        coroutineScope.launch(ioDispatcher) { saveExistingSourceFilterRule(rule) }
                    },
                    onEdit = { editing = rule },
                    onDelete = { pendingDelete = rule },
                )
            }
        }
    }

    // Either flag opens the same edit dialog. Both dismiss paths clear both flags, so neither flag
    // can hold the dialog open after it is dismissed.
    if (addingNew || editing != null) {
        AppDialog(
            onDismissRequest = { addingNew = false; editing = null },
            properties = AppDialogSizes.properties(),
        ) {
            Surface(modifier = Modifier.appDialogSize(), shape = AppTheme.DesignTokens.shapeDefault, color = colors.fillet) {
                // Passes editing as rule, which is null when adding, together with the current
                // scope.
                SourceFilterEditDialog(
                    rule = editing,
                    scope = scope,
                    onDismiss = { addingNew = false; editing = null },
                    onSave = onSaveRule,
                )
            }
        }
    }

    // A non-null pendingDelete shows the confirmation. The label falls back to the pattern when
    // the name is empty: a rule with name "" and pattern "ad" shows "ad". The delete and the
    // reload run one after the other in a single coroutine.
    pendingDelete?.let { rule ->
        AppAlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = stringResource(Res.string.draw),
            text = stringResource(Res.string.sure_del) + "\n" + rule.name.ifEmpty { rule.pattern },
            confirmButton = AlertButton(stringResource(Res.string.ok)) {
                // 执行：删除规则
                coroutineScope.launch { deleteSourceFilterRule(rule); reload() }
            },
            dismissButton = AlertButton(stringResource(Res.string.cancel)) {},
        )
    }
}

/**
 * Draws one row: a label, an enable switch, an edit button and an overflow menu whose only entry
 * is delete.
 */
@Composable
private fun SourceFilterRuleListItem(
    item: SourceFilterRule,
    onToggleEnabled: (Boolean) -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    val colors = AppTheme.colors
    var showMenu by remember { mutableStateOf(false) }
    // Keyed on item.id, so this state resets only when the row shows a rule with a different id,
    // not when the same rule comes back from a reload.
    var enabled by remember(item.id) { mutableStateOf(item.enabled) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = AppTheme.DesignTokens.spacingLg, vertical = AppTheme.DesignTokens.spacingDefault),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 规则名称/表达式
        Text(text = item.name.ifEmpty { item.pattern }, modifier = Modifier.weight(1f), color = colors.primaryText, overflow = TextOverflow.Ellipsis, maxLines = 1)
        // Sets the local state first so the switch flips at once. The parent then writes the new
        // value into the rule object and saves it without reloading the list.
        AppSwitch(checked = enabled, onCheckedChange = { enabled = it; onToggleEnabled(it) })
        Spacer(Modifier.width(AppTheme.DesignTokens.spacingDefault))
        IconButton(onClick = onEdit) { Icon(painterResource(Res.drawable.ic_edit), stringResource(Res.string.edit), tint = colors.primaryText) }
        IconButton(onClick = { showMenu = true }) { Icon(painterResource(Res.drawable.ic_more_vert), stringResource(Res.string.more_menu), tint = colors.primaryText) }
        AppDropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
            // Closes the menu before calling onDelete. In the parent, onDelete only marks the rule
            // as pending, and nothing is removed until the user confirms.
            DropdownMenuItem(onClick = { showMenu = false; onDelete() }) { Text(stringResource(Res.string.delete), color = colors.primaryText) }
        }
    }
}
