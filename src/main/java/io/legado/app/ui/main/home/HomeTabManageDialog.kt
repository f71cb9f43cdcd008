/*
 * Shows a dialog that lists the home tabs and lets the user drag them into a new order, open a
 * tab's sections, and add or edit tabs. The tab list is read from HomeTabHelpShared into local
 * state, and each drag move rewrites that state at once. The order is saved and a "reorder"
 * HomeTabEvent is broadcast on the "homeTab" bus only when a drag stops. Any other event on that
 * bus makes the dialog reload the list, so changes made in the nested section and edit dialogs
 * appear here. HomeManageItem draws one row and connects its drag handle, row tap and action link
 * to the callbacks the dialog passes in.
 */
package io.legado.app.ui.main.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.LaunchedEffect
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import io.legado.app.help.HomeTabHelpShared
import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.component.AppDialogSizes
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.compose.component.DialogTitleBar
import io.legado.app.ui.compose.component.RuleManageScaffold
import io.legado.app.ui.compose.reorderable.RuleItemScope
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.utils.FlowBus

import legado.ui.generated.resources.Res
import legado.ui.generated.resources.ic_add
import legado.ui.generated.resources.ic_baseline_sort_24
import legado.ui.generated.resources.home_tab_add
import legado.ui.generated.resources.home_tab_manage
import legado.ui.generated.resources.home_tab_section_count
import legado.ui.generated.resources.edit
import legado.ui.generated.resources.sort

/**
 * 主页 Tab 管理弹窗：tab 列表 + 拖拽排序 + 增删改。
 * 收到非 reorder 的 [HomeTabEvent] 后自动刷新本地列表。
 */
@Composable
fun HomeTabManageDialog(onDismiss: () -> Unit) {
    val colors = AppTheme.colors
    // 本地列表：拖拽期间实时更新，用于立即反映排序结果
    var tabs by remember { mutableStateOf(HomeTabHelpShared.getTabs()) }
    var openSectionsOf by remember { mutableStateOf<String?>(null) } // 板块管理弹窗目标 tab
    var editingTab by remember { mutableStateOf<String?>(null) }      // 编辑/新增 tab（null = 新增）
    // Kept as its own flag because a null editingTab alone cannot tell "adding a tab" apart from
    // "no edit dialog open".
    var addingTab by remember { mutableStateOf(false) }
    // Replaces the whole list with a fresh read, so the local order gives way to whatever
    // HomeTabHelpShared holds at that moment.
    fun upData() { tabs = HomeTabHelpShared.getTabs() }
    // Keyed on Unit, the collector starts once when the dialog enters composition and is cancelled
    // when it leaves, so bus events are handled only while the dialog is shown.
    LaunchedEffect(Unit) {
        FlowBus.with<Any>("homeTab").collect { event ->
            // reorder 事件本地已同步，无需刷新
            if (event is HomeTabEvent && event.action != "reorder") upData()
        }
    }
    AppDialog(onDismiss = onDismiss, properties = AppDialogSizes.properties()) {
        Surface(
            modifier = Modifier.appDialogSize(true),
            shape = AppTheme.DesignTokens.shapeDefault,
            color = colors.fillet
        ) {
            // Tab titles serve as item keys, so a row keeps its identity while its position
            // changes. onMove builds a new list instead of changing the old one, because assigning
            // a new reference to the state is what updates the list. For example, moving [A, B, C]
            // from 0 to 2 gives [B, C] after removeAt and [B, C, A] after add(2, A).
            // onPersistOrder reads tabs when the drag stops, so it saves the result of every move
            // made during that drag.
            RuleManageScaffold(
                data = tabs,
                key = { it.title },
                onMove = { from, target ->
                    val list = tabs.toMutableList()
                    val moved = list.removeAt(from)
                    list.add(target, moved)
                    tabs = list
                },
                topBar = {
                    DialogTitleBar(
                        title = stringResource(Res.string.home_tab_manage),
                        onClose = onDismiss,
                        actions = {
                            IconButton(onClick = { addingTab = true }) {
                                Icon(
                                    painterResource(Res.drawable.ic_add),
                                    contentDescription = stringResource(Res.string.home_tab_add),
                                    tint = colors.primaryText
                                )
                            }
                        }
                    )
                }
            ) { item ->
                HomeManageItem(
                    title = item.title,
                    desc = stringResource(Res.string.home_tab_section_count, item.sections.size),
                    actionText = stringResource(Res.string.edit),
                    onClick = { openSectionsOf = item.title },
                    onAction = { editingTab = item.title },
                    onPersistOrder = {
                        // 拖拽结束时落库并广播
                        HomeTabHelpShared.saveTabsOrder(tabs)
                        val e = HomeTabEvent("reorder")
                        FlowBus.with<Any>("homeTab").tryEmit(e)
                        FlowBus.withSticky<Any>("homeTab").tryEmit(e)
                    }
                )
            }
        }
    }
    // 板块管理弹窗（点击 tab 进入）
    openSectionsOf?.let { title ->
        HomeSectionManageDialog(title) { openSectionsOf = null }
    }
    // 编辑/新增 tab 弹窗
    if (addingTab || editingTab != null) {
        // editingTab holds the title chosen from a row. When only the add button was pressed it is
        // null, and the edit dialog gets null.
        HomeTabEditDialog(oldTitle = editingTab) {
            // Both flags are cleared on close so that neither condition keeps the edit dialog
            // open.
            addingTab = false
            editingTab = null
        }
    }
}

/** 主页 Tab 管理条目。 */
@Composable
fun RuleItemScope.HomeManageItem(
    title: String, desc: String, actionText: String,
    onClick: () -> Unit, onAction: () -> Unit,
    onPersistOrder: () -> Unit
) {
    val colors = AppTheme.colors
    // The drag handle covers the whole row, so a long press anywhere on it starts a drag and
    // onPersistOrder runs when the drag stops. A short tap goes to the row's clickable instead.
    // Because padding comes after clickable, the padded area also responds to touch.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .longPressDraggableHandle(onDragStopped = onPersistOrder)
            .clickable(onClick = onClick)
            .padding(AppTheme.DesignTokens.spacingDefault),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The sort icon is only a visual cue. It has no click handler of its own, and dragging
        // comes from the row modifier.
        Icon(
            painterResource(Res.drawable.ic_baseline_sort_24),
            modifier = Modifier.size(24.dp),
            contentDescription = stringResource(Res.string.sort),
            tint = colors.secondaryText
        )
        Spacer(Modifier.width(AppTheme.DesignTokens.spacingMd))
        // weight(1f) takes the width left after the icon, the spacer and the action text, so a
        // long title or count is shortened with an ellipsis instead of pushing the action off the
        // row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                color = colors.primaryText,
                fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // Shows the section count formatted from the home_tab_section_count resource.
            Text(
                text = desc,
                color = colors.secondaryText,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.padding(top = 2.dp)
            )
        }
        // The action text has its own clickable, so a tap on it runs onAction to edit the tab
        // rather than the row's onClick, which opens sections.
        Text(
            text = actionText,
            color = colors.accent,
            fontSize = 14.sp,
            modifier = Modifier
                .clickable(onClick = onAction)
                .padding(AppTheme.DesignTokens.spacingDefault)
        )
    }
}
