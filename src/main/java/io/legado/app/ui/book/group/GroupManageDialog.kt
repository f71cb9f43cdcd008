/*
 * Shows a dialog for managing book groups, where each group can be shown or hidden, edited,
 * reordered by dragging, and new groups can be added. GroupManageDialog keeps a local copy of the
 * incoming groups and shows that copy. Drag moves and switch toggles change this copy at once, so
 * the rows update without waiting for the caller. GroupManageItem draws one row and reports when a
 * drag ends, and the dialog then renumbers every group and passes the list to onPersistOrder.
 * Visibility changes go straight to onUpdateGroup, while order is sent only when a drag stops.
 */
package io.legado.app.ui.book.group

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Surface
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
import io.legado.app.data.entities.BookGroup
import io.legado.app.help.toast.Toasters
import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.component.AppDialogSizes
import io.legado.app.ui.compose.component.AppSwitch
import io.legado.app.ui.compose.component.AppTextButton
import io.legado.app.ui.compose.component.DialogTitleBar
import io.legado.app.ui.compose.component.RuleManageScaffold
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.compose.reorderable.RuleItemScope
import io.legado.app.ui.compose.theme.AppTheme
import kotlinx.coroutines.launch
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.edit
import legado.ui.generated.resources.group_add
import legado.ui.generated.resources.group_manage
import legado.ui.generated.resources.ic_add
import legado.ui.generated.resources.ok
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * The list is built by RuleManageScaffold and keyed by groupId, so a row keeps its identity while
 * it moves between positions.
 */
@Composable
fun GroupManageDialog(
    groups: List<BookGroup>,
    onAddGroup: () -> Unit,
    onEditGroup: (BookGroup) -> Unit,
    onUpdateGroup: (BookGroup) -> Unit,
    onPersistOrder: (List<BookGroup>) -> Unit,
    onDismiss: () -> Unit,
    canAddGroup: suspend () -> Boolean
) {
    val colors = AppTheme.colors
    // The scope belongs to the composition, so a pending canAddGroup check is cancelled if the
    // dialog leaves the screen.
    val scope = rememberCoroutineScope()
    // Keyed on groups, so whenever the caller passes a new list instance the local copy resets to
    // it. Between those resets, drags and toggles edit only this copy.
    var displayGroups by remember(groups) { mutableStateOf(groups) }

    AppDialog(
        onDismissRequest = onDismiss,
        properties = AppDialogSizes.properties()
    ) {
        Surface(
            modifier = Modifier.appDialogSize(fillMaxHeight = true),
            shape = AppTheme.DesignTokens.shapeDefault,
            color = colors.fillet
        ) {
            RuleManageScaffold(
                items = displayGroups,
                header = {
                    DialogTitleBar(
                        title = stringResource(Res.string.group_manage),
                        onDismiss = onDismiss,
                        actions = {
                            IconButton(onClick = {
                                scope.launch {
                                    // canAddGroup is a suspend function, so the add button can
                                    // only call it inside scope.launch. When it returns false, a
                                    // toast is shown and onAddGroup is not called.
                                    if (canAddGroup()) {
                                        onAddGroup()
                                    } else {
                                        Toasters.get().toast("分组已达上限(64个)")
                                    }
                                }
                            }) {
                                Icon(
                                    painter = painterResource(Res.drawable.ic_add),
                                    contentDescription = stringResource(Res.string.group_add),
                                    tint = colors.primaryText
                                )
                            }
                        }
                    )
                },
                footer = {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                horizontal = AppTheme.DesignTokens.spacingDefault
                            ),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The weighted spacer takes all free width, which pushes the OK button to
                        // the right edge.
                        Spacer(Modifier.weight(1f))
                        AppTextButton(
                            text = stringResource(Res.string.ok),
                            onClick = onDismiss
                        )
                    }
                },
                getKey = { it.groupId },
                onMove = { fromIndex, toIndex ->
                    displayGroups = displayGroups.toMutableList().apply {
                        // removeAt returns the removed group, which is then inserted into the
                        // shorter list. For example, moving index 0 to 2 turns [A, B, C] into [B,
                        // C, A].
                        add(toIndex, removeAt(fromIndex))
                    }
                }
            ) { item ->
                val onShowChange = { checked: Boolean ->
                    displayGroups = displayGroups.map {
                        // Only the row with a matching groupId is copied with the new flag, so the
                        // switch flips at once. The same change then goes to onUpdateGroup, built
                        // from this row's item.
                        if (it.groupId == item.groupId) it.copy(show = checked) else it
                    }
                    onUpdateGroup(item.copy(show = checked))
                }
                val onEdit = { onEditGroup(item) }
                // Renumbers every group by its current on-screen position, starting at 1. For
                // example, [B, C, A] gets B=1, C=2, A=3. The whole list is sent, not only the
                // moved group, and the local copy is updated first so the rows carry the new order
                // values.
                val persistOrder = {
                    val orderedGroups = displayGroups.mapIndexed { index, group ->
                        group.copy(order = index + 1)
                    }
                    displayGroups = orderedGroups
                    onPersistOrder(orderedGroups)
                }
                GroupManageItem(
                    item = item,
                    onShowChange = onShowChange,
                    onEdit = onEdit,
                    onPersistOrder = persistOrder
                )
            }
        }
    }
}

/**
 * This is an extension on RuleItemScope because that scope supplies longPressDraggableHandle. It
 * can therefore only be used inside the scaffold's item content.
 */
@Composable
private fun RuleItemScope.GroupManageItem(
    item: BookGroup,
    onShowChange: (Boolean) -> Unit,
    onEdit: () -> Unit,
    onPersistOrder: () -> Unit
) {
    val colors = AppTheme.colors

    // A long press starts a drag, and every step in between changes only the local list through
    // onMove. Order is persisted once, when the drag stops.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .longPressDraggableHandle(onDragStopped = onPersistOrder)
            .padding(AppTheme.DesignTokens.spacingDefault),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight gives the name all remaining width and cuts long names to one line with an
        // ellipsis. This keeps the switch and the edit label fixed at the end of the row.
        Text(
            modifier = Modifier.weight(1f),
            text = item.groupName,
            color = colors.secondaryText,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The switch reads show from the displayed copy, so it reflects local toggles before the
        // caller sends an updated list.
        AppSwitch(
            checked = item.show,
            onCheckedChange = onShowChange,
            modifier = Modifier.padding(horizontal = 6.dp)
        )
        Spacer(modifier = Modifier.width(AppTheme.DesignTokens.spacingXs))
        Text(
            text = stringResource(Res.string.edit),
            modifier = Modifier
                .clickable(onClick = onEdit)
                .padding(AppTheme.DesignTokens.spacingDefault),
            color = colors.secondaryText,
            fontSize = 14.sp,
        )
    }
}
