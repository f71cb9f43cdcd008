/*
 * The book source list: search field with filter words and group filters, sort menu, one row per
 * source (select, enable, edit, menu), the source-check progress line and the selection bar.
 * Everything it changes goes through dispatch; navigation and dialogs through the callbacks.
 */
package io.legado.app.ui.book.source.manage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import io.legado.app.ui.book.source.BookSourceListState
import io.legado.app.ui.book.source.BookSourceSort
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.compose.component.AppAutoCompleteField
import io.legado.app.ui.compose.component.AppCheckbox
import io.legado.app.ui.compose.component.AppDropdownMenu
import io.legado.app.ui.compose.component.AppMenuCheckbox
import io.legado.app.ui.compose.component.AppSearchField
import io.legado.app.ui.compose.component.AppSwitch
import io.legado.app.ui.compose.component.AppTextButton
import io.legado.app.ui.compose.component.AppTitleBar
import io.legado.app.ui.compose.component.OverflowMenu
import io.legado.app.ui.compose.component.RuleManageScaffold
import io.legado.app.ui.compose.component.SelectAction
import io.legado.app.ui.compose.component.SelectActionBar
import io.legado.app.ui.compose.component.dragSelectable
import io.legado.app.ui.compose.theme.AppTheme
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.add_group
import legado.ui.generated.resources.book_sort_default
import legado.ui.generated.resources.book_sort_update_time
import legado.ui.generated.resources.book_source_empty
import legado.ui.generated.resources.book_source_manage
import legado.ui.generated.resources.cancel
import legado.ui.generated.resources.check_selected_source
import legado.ui.generated.resources.check_source_config
import legado.ui.generated.resources.debug_source
import legado.ui.generated.resources.delete
import legado.ui.generated.resources.disable_selection
import legado.ui.generated.resources.discovery
import legado.ui.generated.resources.draw
import legado.ui.generated.resources.enable_selection
import legado.ui.generated.resources.explore_off_selection
import legado.ui.generated.resources.explore_on_selection
import legado.ui.generated.resources.export_selection
import legado.ui.generated.resources.group
import legado.ui.generated.resources.group_by_domain
import legado.ui.generated.resources.group_manage
import legado.ui.generated.resources.import_local
import legado.ui.generated.resources.import_on_line
import legado.ui.generated.resources.login
import legado.ui.generated.resources.book_sort_name
import legado.ui.generated.resources.ok
import legado.ui.generated.resources.remove_group
import legado.ui.generated.resources.search_book_source
import legado.ui.generated.resources.selection_to_bottom
import legado.ui.generated.resources.selection_to_top
import legado.ui.generated.resources.sort_ascending
import legado.ui.generated.resources.sort_enable
import legado.ui.generated.resources.sort_respond
import legado.ui.generated.resources.sort_url
import legado.ui.generated.resources.sort_weight
import legado.ui.generated.resources.stop
import legado.ui.generated.resources.sure_del
import legado.ui.generated.resources.to_bottom
import legado.ui.generated.resources.to_top
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * mapOf keeps insertion order, so the sort items appear in the menu in this order.
 */
private val sortNames: Map<BookSourceSort, StringResource> = mapOf(
    BookSourceSort.Default to Res.string.book_sort_default, BookSourceSort.Name to Res.string.book_sort_name,
    BookSourceSort.Url to Res.string.sort_url, BookSourceSort.Weight to Res.string.sort_weight,
    BookSourceSort.Update to Res.string.book_sort_update_time, BookSourceSort.Enable to Res.string.sort_enable,
    BookSourceSort.Respond to Res.string.sort_respond,
)

/** [filterWords] are the status words of SourceFilterMapper, in its order. */
@Composable
fun BookSourceManageScreen(
    state: BookSourceListState,
    filterWords: List<String>,
    dispatch: (BookSourceUiEvent) -> Unit,
    onBack: () -> Unit,
    onAdd: () -> Unit,
    onEdit: (String) -> Unit,
    onDebug: (String) -> Unit,
    onLogin: (String) -> Unit,
    onImportLocal: () -> Unit,
    onImportOnline: () -> Unit,
    onGroupManage: () -> Unit,
    onCheck: () -> Unit,
    onCheckConfig: () -> Unit,
) {
    val c = AppTheme.colors
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Holds the URLs waiting for delete confirmation; null hides the dialog.
    var pendingDelete by remember { mutableStateOf<Set<String>?>(null) }
    // null hides the group dialog; true adds a group, false removes one.
    var groupEdit by remember { mutableStateOf<Boolean?>(null) }
    val selected = state.selected
    // onMove ignores every move, so moves the scaffold reports do not change the order.
    RuleManageScaffold(
        items = state.sources,
        key = { it.bookSourceUrl },
        onMove = { _, _ -> },
        topBar = {
            AppTitleBar(
                title = stringResource(Res.string.book_source_manage),
                onBack = onBack,
                searchContent = {
                    AppSearchField(state.searchKey, { dispatch(BookSourceUiEvent.Search(it)) }, stringResource(Res.string.search_book_source))
                },
                overflowActions = {
                    OverflowMenu { dismiss ->
                        @Composable
                        fun item(text: String, checked: Boolean? = null, action: () -> Unit) =
                            DropdownMenuItem({ dismiss(); action() }) {
                                // Menu items without a checked value show no checkbox.
                                checked?.let { AppMenuCheckbox(it) }
                                Text(text, color = c.primaryText)
                            }
                        item(stringResource(Res.string.import_local), action = onImportLocal)
                        item(stringResource(Res.string.import_on_line), action = onImportOnline)
                        item(stringResource(Res.string.group_manage), action = onGroupManage)
                        item(stringResource(Res.string.check_source_config), action = onCheckConfig)
                        // Choosing a sort keeps the current direction.
                        sortNames.forEach { (sort, name) ->
                            item(stringResource(name), state.sort == sort) { dispatch(BookSourceUiEvent.Sort(sort, state.sortAscending)) }
                        }
                        // Flips the direction and keeps the current sort.
                        item(stringResource(Res.string.sort_ascending), state.sortAscending) {
                            dispatch(BookSourceUiEvent.Sort(state.sort, !state.sortAscending))
                        }
                        item(stringResource(Res.string.group_by_domain), state.groupSourcesByDomain) {
                            dispatch(BookSourceUiEvent.GroupByDomain(!state.groupSourcesByDomain))
                        }
                    }
                },
            ) {
                IconButton(onClick = onAdd) { Icon(Icons.Filled.Add, null, tint = c.primaryText) }
                // Whether the filter menu is open is remembered within the title bar's actions.
                var filterMenu by remember { mutableStateOf(false) }
                Box {
                    IconButton(onClick = { filterMenu = true }) { Icon(Icons.Filled.FilterList, null, tint = c.primaryText) }
                    // The menu lists the filter words first, then one "group:<name>" entry per
                    // group; the chosen word becomes the search text.
                    AppDropdownMenu(filterMenu, { filterMenu = false }) {
                        (filterWords + state.groups.map { "group:$it" }).forEach { word ->
                            DropdownMenuItem({ filterMenu = false; dispatch(BookSourceUiEvent.Search(word)) }) {
                                // The prefix is removed only from the label; the search still
                                // receives "group:<name>".
                                Text(word.removePrefix("group:"), color = c.primaryText)
                            }
                        }
                    }
                }
            }
            if (state.checkSourceVisible) {
                Column(Modifier.fillMaxWidth().background(c.bottomBackground)) {
                    // The bar is indeterminate; only the message below shows progress.
                    LinearProgressIndicator(Modifier.fillMaxWidth(), color = c.accent)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(state.checkSourceMsg.orEmpty(), Modifier.weight(1f).padding(horizontal = AppTheme.DesignTokens.spacingLg),
                            color = c.primaryText, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Stop only sends the StopCheck event; the bar stays until
                        // checkSourceVisible turns false.
                        AppTextButton(stringResource(Res.string.stop)) { dispatch(BookSourceUiEvent.StopCheck) }
                    }
                }
            }
        },
        bottomBar = {
            SelectActionBar(
                selectedCount = selected.size,
                totalCount = state.sources.size,
                onSelectAll = { dispatch(BookSourceUiEvent.SelectAll(it)) },
                onInvertSelection = { dispatch(BookSourceUiEvent.InvertSelection) },
                deleteLabel = stringResource(Res.string.delete),
                onDelete = { pendingDelete = selected },
                actions = listOf(
                    SelectAction(stringResource(Res.string.enable_selection)) { dispatch(BookSourceUiEvent.Enable(selected, true)) },
                    SelectAction(stringResource(Res.string.disable_selection)) { dispatch(BookSourceUiEvent.Enable(selected, false)) },
                    SelectAction(stringResource(Res.string.explore_on_selection)) { dispatch(BookSourceUiEvent.EnableExplore(selected, true)) },
                    SelectAction(stringResource(Res.string.explore_off_selection)) { dispatch(BookSourceUiEvent.EnableExplore(selected, false)) },
                    SelectAction(stringResource(Res.string.add_group)) { groupEdit = true },
                    SelectAction(stringResource(Res.string.remove_group)) { groupEdit = false },
                    SelectAction(stringResource(Res.string.selection_to_top)) { dispatch(BookSourceUiEvent.ToTop(selected, true)) },
                    SelectAction(stringResource(Res.string.selection_to_bottom)) { dispatch(BookSourceUiEvent.ToTop(selected, false)) },
                    SelectAction(stringResource(Res.string.export_selection)) { dispatch(BookSourceUiEvent.Export(selected)) },
                    SelectAction(stringResource(Res.string.check_selected_source), onCheck),
                ),
            )
        },
        emptyText = stringResource(Res.string.book_source_empty),
        listState = listState,
        listModifier = Modifier.dragSelectable(
            listState, scope,
            { i -> state.sources.getOrNull(i)?.bookSourceUrl in selected },
            { i, sel -> state.sources.getOrNull(i)?.let { dispatch(BookSourceUiEvent.Select(it.bookSourceUrl, sel)) } },
        ),
    ) { s ->
        val url = s.bookSourceUrl
        // Tapping the row toggles the source's selection.
        Row(
            Modifier.fillMaxWidth().clickable { dispatch(BookSourceUiEvent.Select(url, url !in selected)) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppCheckbox(url in selected, { dispatch(BookSourceUiEvent.Select(url, it)) })
            Column(Modifier.weight(1f)) {
                Text(s.disPlayNameGroup, color = c.primaryText, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(url, color = c.secondaryText, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The switch enables or disables only this source, through the same event the
            // selection bar uses.
            AppSwitch(s.enabled, { dispatch(BookSourceUiEvent.Enable(listOf(url), it)) })
            IconButton(onClick = { onEdit(url) }) { Icon(Icons.Filled.Edit, null, tint = c.primaryText) }
            OverflowMenu { dismiss ->
                @Composable
                fun item(text: String, action: () -> Unit) = DropdownMenuItem({ dismiss(); action() }) { Text(text, color = c.primaryText) }
                item(stringResource(Res.string.to_top)) { dispatch(BookSourceUiEvent.ToTop(listOf(url), true)) }
                item(stringResource(Res.string.to_bottom)) { dispatch(BookSourceUiEvent.ToTop(listOf(url), false)) }
                item(stringResource(Res.string.debug_source)) { onDebug(url) }
                // The login item appears only for sources with a login URL.
                if (s.hasLoginUrl) item(stringResource(Res.string.login)) { onLogin(url) }
                // The discovery item appears only for sources with an explore URL; it shows the
                // current state and sends the opposite.
                if (s.hasExploreUrl) DropdownMenuItem({ dismiss(); dispatch(BookSourceUiEvent.EnableExplore(listOf(url), !s.enabledExplore)) }) {
                    AppMenuCheckbox(s.enabledExplore)
                    Text(stringResource(Res.string.discovery), color = c.primaryText)
                }
                // Deleting a single source opens the same confirmation dialog as deleting a
                // selection.
                item(stringResource(Res.string.delete)) { pendingDelete = setOf(url) }
            }
        }
    }
    // The message ends with the number of sources on its own line.
    pendingDelete?.let { urls ->
        AppAlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = stringResource(Res.string.draw),
            text = stringResource(Res.string.sure_del) + "\n" + urls.size,
            confirmButton = AlertButton(stringResource(Res.string.ok)) { dispatch(BookSourceUiEvent.Delete(urls)) },
            dismissButton = AlertButton(stringResource(Res.string.cancel)),
        )
    }
    // The group text is remembered inside this block, so it starts empty each time the dialog
    // opens.
    groupEdit?.let { add ->
        var group by remember { mutableStateOf("") }
        AppAlertDialog(
            onDismissRequest = { groupEdit = null },
            title = stringResource(if (add) Res.string.add_group else Res.string.remove_group),
            confirmButton = AlertButton(stringResource(Res.string.ok)) {
                // A blank group name sends nothing. The current selection at the moment of the
                // click is what gets changed.
                if (group.isNotBlank()) dispatch(if (add) BookSourceUiEvent.AddGroup(selected, group) else BookSourceUiEvent.RemoveGroup(selected, group))
            },
            dismissButton = AlertButton(stringResource(Res.string.cancel)),
        ) {
            // Suggestions come from the existing groups.
            AppAutoCompleteField(group, { group = it }, Modifier.fillMaxWidth(), stringResource(Res.string.group), state.groups)
        }
    }
}
