/*
 * Hosts the replace-rule list screen and the dialogs it opens: help, group management, online URL
 * entry and the import preview. The list screen reports user actions through callbacks, and the
 * route turns them into navigation, export or local dialog state. For a local file or a URL, a new
 * ImportReplaceRuleViewModelShared is created and stored in importVm. An effect keyed on importVm
 * collects its error and success flows and opens ImportReplaceRuleItemsDialog. Closing that dialog
 * clears importVm, the flag and the error together, so the next import starts from empty state.
 */
package io.legado.app.ui.route

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.legado.app.help.book.ContentProcessorProviders
import io.legado.app.help.coroutine.Coroutine
import io.legado.app.ui.association.ImportReplaceRuleItemsDialog
import io.legado.app.ui.association.ImportReplaceRuleViewModelShared
import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.component.AppDialogSizes
import io.legado.app.ui.compose.component.AppTextButton
import io.legado.app.ui.compose.component.AppUnderlineTextField
import io.legado.app.ui.compose.component.DialogTitleBar
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.compose.theme.AppColors
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.replace.ReplaceRuleListScreen
import io.legado.app.ui.replace.ReplaceRuleListViewModel
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.OnRouteLifecycle
import io.legado.app.ui.root.PlatformServiceProviders
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.ScreenModelStore
import io.legado.app.ui.root.pushExportDispatch
import io.legado.app.ui.widget.dialog.HelpDialog
import io.legado.app.ui.widget.dialog.OnlineImportUrlDialog
import io.legado.app.utils.toJson
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.add
import legado.ui.generated.resources.cancel
import legado.ui.generated.resources.delete
import legado.ui.generated.resources.group_manage
import legado.ui.generated.resources.group_name
import legado.ui.generated.resources.ic_add
import legado.ui.generated.resources.ic_delete
import legado.ui.generated.resources.ok
import legado.ui.generated.resources.wrong_format
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Entry composable for the replace-rule route, wired to the navigator for back, new-rule and
 * edit-by-id navigation.
 */
@Composable
fun ReplaceRuleRoute(
    entry: RouteEntry,
    navigator: AppNavigator,
    screenModelStore: ScreenModelStore,
) {
    // The list view model is remembered so it survives recomposition; it is released only in the
    // route's onCleared callback below.
    val viewModel = remember { ReplaceRuleListViewModel() }
    // When the route is cleared, the content processor accessor is also cleared on a background
    // coroutine. runCatching turns any exception from ContentProcessorProviders.get() into null,
    // and in that case this step is skipped.
    OnRouteLifecycle(onCleared = {
        viewModel.onCleared()
        runCatching { ContentProcessorProviders.get() }.getOrNull()?.let { accessor ->
            Coroutine.async { accessor.clear() }
        }
    })
    val scope = rememberCoroutineScope()
    val groups by viewModel.groups.collectAsState()

    var showHelp by remember { mutableStateOf(false) }
    var showGroupManage by remember { mutableStateOf(false) }
    var showUrlInput by remember { mutableStateOf(false) }
    var importVm by remember { mutableStateOf<ImportReplaceRuleViewModelShared?>(null) }
    val showImportDialogState = remember { mutableStateOf(false) }
    var showImportDialog by showImportDialogState
    // 导入错误信息
    val importErrorState = remember { mutableStateOf<String?>(null) }
    var importError by importErrorState

    // 导入 VM 就绪后监听解析结果并弹出导入框
    val strWrongFormat = stringResource(Res.string.wrong_format)
    // Keyed on importVm, so assigning a new import view model cancels the collectors of the
    // previous one and starts new ones. A null value ends the effect at once. coroutineScope keeps
    // the effect running while both collectors are active.
    LaunchedEffect(importVm) {
        val vm = importVm ?: return@LaunchedEffect
        coroutineScope {
            ImportStateCollectors(vm, strWrongFormat, importErrorState, showImportDialogState).launch(this)
        }
    }

    ReplaceRuleListScreen(
        viewModel = viewModel,
        onBack = { navigator.pop() },
        onOpenEdit = { navigator.push(AppRoute.ReplaceEdit()) },
        onEditRule = { ruleId: Long -> navigator.push(AppRoute.ReplaceEdit(ruleId)) },
        onOpenLocalImport = {
            val services = PlatformServiceProviders.get()
            scope.launch {
                // A null result, such as a cancelled file pick, ends the launch before any import
                // view model is created.
                val text = services.pickTextFile() ?: return@launch
                // Each import gets its own view model on the route's scope. Assigning it to
                // importVm restarts the effect above for this instance before import is called.
                val vm = ImportReplaceRuleViewModelShared(scope)
                importVm = vm
                vm.import(text)
            }
        },
        onOpenUrlImport = { showUrlInput = true },
        onOpenHelp = { showHelp = true },
        onOpenGroupManage = { showGroupManage = true },
        onExport = { rules ->
            pushExportDispatch("exportReplaceRule.json", rules.toJson(), "application/json")
        },
    )

    // Shows the help document named replaceRuleHelp until it is dismissed.
    if (showHelp) {
        HelpDialog(mdName = "replaceRuleHelp", onDismiss = { showHelp = false })
    }
    // Group add, rename and delete are forwarded directly to the list view model, and the dialog
    // lists the groups collected from it.
    if (showGroupManage) {
        ReplaceGroupManageDialog(
            groups = groups,
            onAddGroup = { name -> viewModel.addGroup(name) },
            onRenameGroup = { old, new -> viewModel.upGroup(old, new) },
            onDeleteGroup = { name -> viewModel.delGroup(name) },
            onDismiss = { showGroupManage = false },
        )
    }
    // The URL dialog is hidden before the import starts, so only the import dialog can appear
    // next.
    if (showUrlInput) {
        OnlineImportUrlDialog(
            recordKey = "replaceRuleRecordKey",
            onConfirm = { url ->
                showUrlInput = false
                val vm = ImportReplaceRuleViewModelShared(scope).also { importVm = it }
                vm.import(url)
            },
            onDismiss = { showUrlInput = false },
        )
    }
    // The import dialog appears only when an import view model exists and one of its flows has set
    // showImportDialog. Both dismiss and successful import reset all three pieces of state.
    importVm?.takeIf { showImportDialog }?.let { vm ->
        ImportReplaceRuleItemsDialog(
            vm = vm,
            onDismiss = { showImportDialog = false; importVm = null; importError = null },
            onImported = { showImportDialog = false; importVm = null; importError = null },
            errorText = importError,
        )
    }
}

/**
 * 替换规则分组管理弹窗：分组新增/重命名/删除
 */
@Composable
private fun ReplaceGroupManageDialog(
    groups: List<String>,
    onAddGroup: (String) -> Unit,
    onRenameGroup: (oldName: String, newName: String) -> Unit,
    onDeleteGroup: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Edits happen in a single editor. A first element of null means a new group; a non-null first
    // element holds the name being renamed.
    val colors = AppTheme.colors
    // null = 未编辑；(null, draft) = 新增态；(old, draft) = 重命名态
    var editing by remember { mutableStateOf<Pair<String?, String>?>(null) }
    AppDialog(onDismissRequest = onDismiss, properties = AppDialogSizes.properties()) {
        Surface(
            modifier = Modifier.appDialogSize(),
            shape = AppTheme.DesignTokens.shapeDefault,
            color = colors.fillet,
        ) {
            Column {
                DialogTitleBar(
                    title = stringResource(Res.string.group_manage),
                    onDismiss = onDismiss,
                ) {
                    // Enters add mode with an empty draft, which replaces the group list with the
                    // editor.
                    IconButton(onClick = { editing = null to "" }) {
                        Icon(
                            painter = painterResource(Res.drawable.ic_add),
                            contentDescription = stringResource(Res.string.add),
                            tint = colors.primaryText,
                        )
                    }
                }
                // While editing, the editor is shown instead of the list, so the list cannot start
                // a second edit.
                if (editing != null) {
                    Column(
                        modifier = Modifier.padding(
                            AppTheme.DesignTokens.spacingDefault,
                            AppTheme.DesignTokens.spacingLg,
                            AppTheme.DesignTokens.spacingDefault,
                            AppTheme.DesignTokens.spacingDefault,
                        ),
                    ) {
                        AppUnderlineTextField(
                            value = editing!!.second,
                            onValueChange = { editing = editing!!.first to it },
                            label = stringResource(Res.string.group_name),
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                        )
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = AppTheme.DesignTokens.spacingDefault),
                            horizontalArrangement = Arrangement.End,
                        ) {
                            // Cancel drops the draft without calling any callback and returns to
                            // the list.
                            AppTextButton(
                                text = stringResource(Res.string.cancel),
                                onClick = { editing = null },
                            )
                            // OK is enabled only for a non-blank draft, and the draft is trimmed
                            // before it is passed on. For example, (null, "  Novel ") calls
                            // onAddGroup("Novel"), and ("A", "B ") calls onRenameGroup("A", "B").
                            // Editing then returns to the list.
                            AppTextButton(
                                text = stringResource(Res.string.ok),
                                enabled = editing!!.second.isNotBlank(),
                                onClick = {
                                    val (old, draft) = editing!!
                                    val name = draft.trim()
                                    if (old == null) onAddGroup(name) else onRenameGroup(old, name)
                                    editing = null
                                },
                            )
                        }
                    }
                } else {
                    // The list is capped at 400dp of height and scrolls beyond that. Each row is
                    // keyed by the group name itself.
                    LazyColumn(modifier = Modifier.heightIn(max = 400.dp)) {
                        items(groups, key = { it }) { group ->
                            groupItem(
                                group = group,
                                colors = colors,
                                onDeleteGroup = onDeleteGroup,
                                onBeginEdit = { editing = it },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * A single group row: tapping the row starts a rename with the draft prefilled as (group, group),
 * and the delete icon calls onDeleteGroup immediately, without a confirmation step.
 */
@Composable
private fun groupItem(
    group: String,
    colors: AppColors,
    onDeleteGroup: (String) -> Unit,
    onBeginEdit: (Pair<String?, String>) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onBeginEdit(group to group) }
            .padding(horizontal = AppTheme.DesignTokens.spacingDefault, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f lets the name take the remaining width, which pushes the delete icon to the
        // end of the row.
        Text(
            text = group,
            color = colors.primaryText,
            modifier = Modifier.weight(1f),
        )
        IconButton(onClick = { onDeleteGroup(group) }) {
            Icon(
                painter = painterResource(Res.drawable.ic_delete),
                contentDescription = stringResource(Res.string.delete),
                tint = colors.primaryText,
            )
        }
    }
}
