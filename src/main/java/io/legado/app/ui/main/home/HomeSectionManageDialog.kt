/*
 * Shows the sections of one home tab in a dialog, where they can be reordered by dragging,
 * deleted, edited or added. The list is loaded from HomeTabHelpShared and held in local state.
 * Drags change only that local copy until the row's onReorder callback saves the whole order.
 * Deletes and reorders are announced as HomeSectionEvent on both the plain and the sticky
 * "homeSection" FlowBus channels. The dialog listens on the plain channel and reloads its list
 * when another add, edit or remove arrives for the same tab.
 */
package io.legado.app.ui.main.home

import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import io.legado.app.data.entities.HomeSection
import io.legado.app.help.HomeTabHelpShared
import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.component.AppDialogSizes
import io.legado.app.ui.compose.component.DialogTitleBar
import io.legado.app.ui.compose.component.RuleManageScaffold
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.utils.FlowBus
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.delete
import legado.ui.generated.resources.home_add_section
import legado.ui.generated.resources.home_manage_empty
import legado.ui.generated.resources.home_manage_for_tab
import legado.ui.generated.resources.home_style_cover_row
import legado.ui.generated.resources.home_style_four_row
import legado.ui.generated.resources.home_style_infinite_grid
import legado.ui.generated.resources.home_style_rank_list
import legado.ui.generated.resources.ic_add
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * 区块管理对话框：列出当前标签页的区块，支持编辑、删除、拖动排序、新增。
 */
@Composable
fun HomeSectionManageDialog(
    tabTitle: String,
    onDismiss: () -> Unit
) {
    // Keyed on tabTitle, so opening the dialog for another tab reloads from storage instead of
    // showing the previous tab's list.
    val sections = remember(tabTitle) { mutableStateOf(HomeTabHelpShared.getSections(tabTitle)) }
    // A non-null value opens the edit dialog for that section; null together with addingSection
    // false means no edit dialog is shown.
    var editingSection by remember { mutableStateOf<HomeSection?>(null) }
    var addingSection by remember { mutableStateOf(false) }

    // 监听变更事件
    LaunchedEffect(tabTitle) {
        // The collector restarts when tabTitle changes. Events for other tabs and events of other
        // types are ignored.
        FlowBus.with<Any>("homeSection").collect { event ->
            if (event is HomeSectionEvent && event.tabTitle == tabTitle && event.action != "reorder") {
                // Reorder events never trigger a reload. The reorder that this dialog emits has
                // already been saved from the local list, so the local list is already current.
                sections.value = HomeTabHelpShared.getSections(tabTitle)
            }
        }
    }

    // The order of this list must match the integer values of HomeSection.style, because a
    // section's style number is used directly as an index into it.
    val styleNames = listOf(
        stringResource(Res.string.home_style_cover_row),
        stringResource(Res.string.home_style_rank_list),
        stringResource(Res.string.home_style_infinite_grid),
        stringResource(Res.string.home_style_four_row)
    )
    val deleteText = stringResource(Res.string.delete)

    AppDialog(onDismiss = onDismiss, properties = AppDialogSizes.properties()) {
        Surface(
            modifier = Modifier.appDialogSize(true),
            shape = AppTheme.DesignTokens.shapeDefault,
            color = AppTheme.colors.fillet
        ) {
            // Drags are applied to a copy of the list that is then assigned back, so the state
            // sees a new list. For example, with [A,B,C], moving from 0 to 2 removes A to leave
            // [B,C], and inserting at 2 gives [B,C,A]. The delete handler saves the removal and
            // then reloads at once, without waiting for its own event. The style lookup falls back
            // to the first name when section.style is out of range, for example 7 or -1.
            RuleManageScaffold(
                items = sections.value,
                keyOf = { it.id },
                onMove = { from, to ->
                    val list = sections.value.toMutableList()
                    list.add(to, list.removeAt(from))
                    sections.value = list
                },
                title = {
                    DialogTitleBar(
                        stringResource(Res.string.home_manage_for_tab, tabTitle),
                        onClose = onDismiss,
                        trailing = {
                            IconButton(onClick = { addingSection = true }) {
                                Icon(
                                    painter = painterResource(Res.drawable.ic_add),
                                    contentDescription = stringResource(Res.string.home_add_section),
                                    tint = AppTheme.colors.primaryText
                                )
                            }
                        }
                    )
                },
                emptyText = stringResource(Res.string.home_manage_empty),
                rowContent = { section ->
                    val styleName = styleNames.getOrElse(section.style) { styleNames[0] }
                    HomeManageItem(
                        title = section.title,
                        desc = "$styleName · ${section.sourceName}",
                        actionText = deleteText,
                        onClick = { editingSection = section },
                        onAction = {
                            HomeTabHelpShared.removeSection(tabTitle, section.id)
                            val event = HomeSectionEvent("remove", tabTitle, section)
                            FlowBus.with<HomeSectionEvent>("homeSection").tryEmit(event)
                            FlowBus.withSticky<HomeSectionEvent>("homeSection").tryEmit(event)
                            sections.value = HomeTabHelpShared.getSections(tabTitle)
                        },
                        onPersistOrder = {
                            HomeTabHelpShared.saveSectionsOrder(tabTitle, sections.value)
                            val event = HomeSectionEvent("reorder", tabTitle)
                            FlowBus.with<HomeSectionEvent>("homeSection").tryEmit(event)
                            FlowBus.withSticky<HomeSectionEvent>("homeSection").tryEmit(event)
                        }
                    )
                }
            )
        }
    }

    // Adding and editing share one dialog, and a null existingSection means a new section.
    // Dismissing it clears both flags, so neither mode stays active.
    if (addingSection || editingSection != null) {
        HomeSectionEditDialog(
            tabTitle = tabTitle,
            existingSection = editingSection,
            onDismiss = {
                addingSection = false
                editingSection = null
            }
        )
    }
}
