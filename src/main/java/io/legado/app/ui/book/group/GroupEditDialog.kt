/*
 * Renders a dialog that creates or edits a book group, with a cover picker, a name field, a sort
 * choice and a pull-to-refresh switch. The edit state is seeded from the given group and held in
 * Compose state keyed on that group. On OK, the state is written into one working copy, which is
 * handed to onConfirm. SortRow shows the sort labels and reports the chosen index shifted down by
 * one. A separate confirmation alert guards deletion and then calls onDelete and onDismiss in that
 * order.
 */
package io.legado.app.ui.book.group

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.legado.app.data.entities.BookGroup
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.toast.Toasters
import io.legado.app.ui.bookshelf.LocalGroupCoverSlot
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.compose.component.AppCheckbox
import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.component.AppDialogSizes
import io.legado.app.ui.compose.component.AppDropdownMenu
import io.legado.app.ui.compose.component.AppTextButton
import io.legado.app.ui.compose.component.AppUnderlineTextField
import io.legado.app.ui.compose.component.DialogTitleBar
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.compose.platform.rememberString
import io.legado.app.ui.compose.theme.AppTheme

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import legado.ui.generated.resources.Res
import legado.ui.generated.resources.allow_drop_down_refresh
import legado.ui.generated.resources.book_sort_author
import legado.ui.generated.resources.book_sort_comprehensive
import legado.ui.generated.resources.book_sort_default
import legado.ui.generated.resources.book_sort_manual
import legado.ui.generated.resources.book_sort_name
import legado.ui.generated.resources.book_sort_reading_time
import legado.ui.generated.resources.book_sort_update_time
import legado.ui.generated.resources.cancel
import legado.ui.generated.resources.delete
import legado.ui.generated.resources.group_name
import legado.ui.generated.resources.ic_arrow_drop_down
import legado.ui.generated.resources.ok
import legado.ui.generated.resources.sort
import legado.ui.generated.resources.sure_del

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * 分组编辑 Dialog（多平台）。
 * 通过 [AppDialog] 渲染（响应式尺寸）；名称输入用 [AppUnderlineTextField]，排序选择用 [AppDropdownMenu]。
 *
 * [coverSlot] 为 `null` 时由 [LocalGroupCoverSlot] 渲染封面。
 * [onPickCover] 选择封面并返回其路径；`null` 时使用默认实现，结果为空时封面置为 `""`。
 */
@Composable
fun GroupEditDialog(
    group: BookGroup?,
    onConfirm: (BookGroup) -> Unit,
    onDismiss: () -> Unit,
    onDelete: ((BookGroup) -> Unit)? = null,
    coverSlot: (@Composable (cover: String, modifier: Modifier) -> Unit)? = null,
    onPickCover: (suspend () -> String?)? = null,
) {
    val colors = AppTheme.colors
    // A null group means creating a new one; this flag picks the title key and hides the delete
    // button.
    val isNew = group == null
    // 按 group 重建编辑状态；同一 group 重组不重置。
    val editing = remember(group) { group?.copy() ?: BookGroup() }
    // Cover picking is a suspend call, so a tap launches it in this composition-bound scope, and
    // leaving the dialog cancels any pick still running.
    val scope = rememberCoroutineScope()
    // Each field mirrors one property of editing, so typing changes only Compose state until OK
    // copies the values back.
    var cover by remember(group) { mutableStateOf(editing.cover) }
    var groupName by remember(group) { mutableStateOf(editing.groupName) }
    // Stored sort values run from -1 to 5, to match the seven labels at indexes 0..6. Any other
    // value falls back to -1. For example, a stored 7 gives 8, which is outside 0..6, so the
    // dialog shows index 0, the first label.
    var bookSort by remember(group) { mutableIntStateOf(if (editing.bookSort + 1 in 0..6) editing.bookSort else -1) }
    var enableRefresh by remember(group) { mutableStateOf(editing.enableRefresh) }
    // This flag is not keyed on group, so an open delete alert survives a change of group.
    var showDeleteDialog by remember { mutableStateOf(false) }
    // 封面选择；未传入时使用默认实现
    val pickCover = onPickCover ?: remember<suspend () -> String?> { { withContext(ioDispatcher) { null } } }
    val titleKey = if (isNew) "group_add" else "group_edit"
    // The provided cover renderer is read here because the composition local must be read during
    // composition, not inside the Box lambda.
    val groupCoverSlot = LocalGroupCoverSlot.current

    // 排序选项（下标 0..6，对应 bookSort = index - 1）
    val sortEntries = listOf(
        stringResource(Res.string.book_sort_default),
        stringResource(Res.string.book_sort_reading_time),
        stringResource(Res.string.book_sort_update_time),
        stringResource(Res.string.book_sort_name),
        stringResource(Res.string.book_sort_manual),
        stringResource(Res.string.book_sort_comprehensive),
        stringResource(Res.string.book_sort_author),
    )

    // onDismiss is also passed to the title bar and the Cancel button, so every way of closing
    // runs the same callback.
    AppDialog(onDismiss = onDismiss, properties = AppDialogSizes.properties()) {
        Surface(
            modifier = Modifier.appDialogSize(),
            shape = AppTheme.DesignTokens.shapeDefault,
            color = colors.fillet,
        ) {
            Column(Modifier.fillMaxWidth()) {
                DialogTitleBar(title = rememberString(titleKey), onDismiss = onDismiss)

                // 中部：封面 + 名称 + 排序 + 刷新
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .padding(horizontal = AppTheme.DesignTokens.spacingDefault, vertical = AppTheme.DesignTokens.spacingLg),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // 3:4 封面
                    Box(
                        modifier = Modifier.width(110.dp).aspectRatio(0.75f)
                            .clickable { scope.launch { cover = pickCover() ?: "" } },
                    ) {
                        // An explicit coverSlot gets only the cover string. The default slot
                        // instead gets a copy of editing with the current cover, rebuilt only when
                        // the cover changes.
                        if (coverSlot != null) coverSlot(cover.orEmpty(), Modifier.fillMaxSize())
                        else groupCoverSlot(
                            remember(cover) { editing.copy(cover = cover) }, Modifier.fillMaxSize(), false, 0,
                        )
                    }
                    Column(Modifier.weight(1f).padding(start = AppTheme.DesignTokens.spacingDefault)) {
                        AppUnderlineTextField(
                            value = groupName,
                            onValueChange = { groupName = it },
                            label = stringResource(Res.string.group_name),
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                        )
                        // 排序
                        SortRow(bookSort, sortEntries, { bookSort = it })
                        // 允许下拉刷新
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(top = AppTheme.DesignTokens.spacingDefault)
                                .clickable { enableRefresh = !enableRefresh },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            AppCheckbox(checked = enableRefresh, onCheckedChange = { enableRefresh = it })
                            Text(stringResource(Res.string.allow_drop_down_refresh), color = colors.primaryText, fontSize = 14.sp)
                        }
                    }
                }

                // 底部：删除（左）+ 取消 + 确定（右）
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .padding(start = AppTheme.DesignTokens.spacingDefault, top = AppTheme.DesignTokens.spacingXs, end = AppTheme.DesignTokens.spacingDefault, bottom = AppTheme.DesignTokens.spacingDefault),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Delete appears only for an existing group whose groupId is positive or equal
                    // to Long.MIN_VALUE. A new group never shows it.
                    if (!isNew && (editing.groupId > 0 || editing.groupId == Long.MIN_VALUE)) {
                        AppTextButton(stringResource(Res.string.delete), onClick = { showDeleteDialog = true })
                    }
                    // The weighted spacer pushes Cancel and OK to the right edge, whether or not
                    // Delete is present.
                    Spacer(Modifier.weight(1f))
                    AppTextButton(stringResource(Res.string.cancel), onClick = onDismiss)
                    // OK does not dismiss the dialog itself, so closing after confirmation is left
                    // to onConfirm.
                    AppTextButton(
                        stringResource(Res.string.ok),
                        onClick = {
                            if (groupName.isEmpty()) {
                                // An empty name is rejected with a toast and nothing is written. A
                                // name of only spaces is not empty, so it passes this check.
                                Toasters.get().toast("分组名称不能为空")
                            } else {
                                // All four fields are copied into editing only here, so cancelling
                                // leaves editing as it was built from group.
                                editing.apply {
                                    this.groupName = groupName
                                    this.bookSort = bookSort
                                    this.enableRefresh = enableRefresh
                                    this.cover = cover
                                }
                                // The same editing instance reaches onConfirm. Another OK with the
                                // same group resends that instance with the fields overwritten.
                                onConfirm(editing)
                            }
                        },
                    )
                }
            }
        }
    }

    // The alert is drawn outside AppDialog, so it is composed alongside the edit dialog rather
    // than inside its surface.
    if (showDeleteDialog) {
        AppAlertDialog(
            onDismiss = { showDeleteDialog = false },
            title = stringResource(Res.string.delete),
            text = stringResource(Res.string.sure_del),
            confirmButton = AlertButton(stringResource(Res.string.ok), onClick = { showDeleteDialog = false; onDelete?.invoke(editing); onDismiss() }),
            dismissButton = AlertButton(stringResource(Res.string.cancel)),
        )
    }
}

/**
 * Draws the label and current sort name, and opens a dropdown of all entries when tapped. bookSort
 * is expected in -1..sortEntries.size - 2, because it is shifted by one to index the list, and a
 * selection is shifted back before onSortSelected is called.
 */
@Composable
private fun SortRow(
    bookSort: Int,
    sortEntries: List<String>,
    onSortSelected: (Int) -> Unit,
) {
    val colors = AppTheme.colors
    // The menu's open state is local, so each SortRow opens and closes independently of the
    // dialog's state.
    var sortMenu by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = AppTheme.DesignTokens.spacingDefault),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(Res.string.sort), modifier = Modifier.padding(AppTheme.DesignTokens.spacingXs), color = colors.accent, fontSize = 14.sp)
        // The Box anchors the dropdown to the clickable label so the menu opens at the current
        // value.
        Box {
            Row(
                modifier = Modifier.clickable { sortMenu = true }.padding(AppTheme.DesignTokens.spacingXs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With bookSort -1 this reads index 0. With bookSort 5 it reads index 6, the last
                // of the seven entries.
                Text(sortEntries[bookSort + 1], color = colors.primaryText, fontSize = 14.sp)
                Icon(painter = painterResource(Res.drawable.ic_arrow_drop_down), contentDescription = null, modifier = Modifier.size(24.dp), tint = colors.secondaryText)
            }
            AppDropdownMenu(expanded = sortMenu, onDismissRequest = { sortMenu = false }) {
                // Selecting item i closes the menu first and then reports i - 1. For example, the
                // third item (i = 2) reports 1.
                sortEntries.forEachIndexed { i, name ->
                    DropdownMenuItem(onClick = { sortMenu = false; onSortSelected(i - 1) }) {
                        Text(name, color = colors.primaryText)
                    }
                }
            }
        }
    }
}
