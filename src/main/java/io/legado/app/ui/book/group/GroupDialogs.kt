/*
 * Hosts of the group dialogs: the manage and edit dialogs saving to the database, and the
 * "group_select" overlay that hands the chosen group bits back as RouteResultPayload.GroupSelect.
 */
package io.legado.app.ui.book.group

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.BookGroup
import io.legado.app.help.coroutine.Coroutine
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.compose.component.AppCheckbox
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppOverlay
import io.legado.app.ui.root.FileFilter
import io.legado.app.ui.root.PlatformServiceProviders
import io.legado.app.ui.root.RouteResultPayload
import io.legado.app.ui.route.ManageableGroupsCollector
import kotlinx.coroutines.withContext
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.cancel
import legado.ui.generated.resources.group_add
import legado.ui.generated.resources.group_manage
import legado.ui.generated.resources.ok
import legado.ui.generated.resources.select_group
import org.jetbrains.compose.resources.stringResource

/**
 * A getter, so each use gets the current database provider.
 */
private val db get() = AppDbProviders.get()

/** A user group is one bit of Book.group; the sign bit counts too. */
private fun BookGroup.isUser() = groupId > 0 || groupId == Long.MIN_VALUE

/** Saves [group]; a new one gets the lowest free bit and goes last. */
suspend fun saveGroup(group: BookGroup, isNew: Boolean) {
    // A new group needs both a free id and an order before it is inserted. An existing group is
    // written back as it is.
    if (isNew) {
        // A result of 0 is taken to mean no free id, and the save ends there without inserting
        // anything or telling the user.
        group.groupId = db.bookGroupDao.getUnusedId().takeIf { it != 0L } ?: return
        // One more than the highest order, so the new group sorts after all the others.
        group.order = db.bookGroupDao.maxOrder() + 1
        db.bookGroupDao.insert(group)
    } else db.bookGroupDao.update(group)
}

/** Deletes [group] and takes its bit off every book. */
suspend fun deleteGroup(group: BookGroup) = db.runInTransactionSuspending {
    // Runs in one transaction, so the group row and the book updates are committed together or not
    // at all.
    db.bookGroupDao.delete(group)
    // Only books with this group's bit set are changed. The bit is cleared with and-not: a book in
    // 0b0110 and a group 0b0100 give 0b0010. This works for the sign-bit group too.
    db.bookDao.all().filter { it.group and group.groupId != 0L }
        .forEach { it.group = it.group and group.groupId.inv(); db.bookDao.update(it) }
}

/**
 * Opens the platform's image picker on the IO dispatcher and returns the picked file, or null.
 */
private val pickCover: suspend () -> String? = {
    withContext(ioDispatcher) { PlatformServiceProviders.get().files.pickFile(FileFilter.images) }
}

/** The edit dialog of [group] (null adds one), saving to the database. */
@Composable
fun GroupEditHost(group: BookGroup?, onDismiss: () -> Unit) {
    // isNew comes from whether a group was passed in. The save runs in the background and the
    // dialog closes at once, without waiting for it to finish.
    GroupEditDialog(
        group = group,
        onConfirm = { g -> Coroutine.async { saveGroup(g, group == null) }; onDismiss() },
        onDismiss = onDismiss,
        onDelete = { g -> Coroutine.async { deleteGroup(g) } },
        onPickCover = pickCover,
    )
}

/** The manage dialog over every group, with its add and edit dialogs. */
@Composable
fun GroupManageHost(onDismiss: () -> Unit) {
    // Starts empty and is filled by the collector. LaunchedEffect(Unit) starts collecting once
    // while this host is on screen and stops when it leaves.
    val groups = remember { mutableStateOf<List<BookGroup>>(emptyList()) }
    LaunchedEffect(Unit) { db.bookGroupDao.flowAll().collect(ManageableGroupsCollector(groups)) }
    // editing holds the group being edited; adding means a new one. One edit host covers both
    // cases.
    var editing by remember { mutableStateOf<BookGroup?>(null) }
    var adding by remember { mutableStateOf(false) }
    GroupManageDialog(
        groups = groups.value,
        onAddGroup = { adding = true },
        onEditGroup = { editing = it },
        onUpdateGroup = { g -> Coroutine.async { db.bookGroupDao.update(g) } },
        onPersistOrder = { list -> Coroutine.async { db.bookGroupDao.update(*list.toTypedArray()) } },
        onDismiss = onDismiss,
        canAddGroup = { db.bookGroupDao.canAddGroup() },
    )
    // When adding, editing is null, so the host creates a group. Closing resets both flags, so one
    // dismiss handles either case.
    if (adding || editing != null) GroupEditHost(editing) { adding = false; editing = null }
}

/** Overlay "group_select": the payload is the book's group bits; OK hands back the ticked ones. */
@Composable
fun GroupSelectOverlay(overlay: AppOverlay.Dialog, navigator: AppNavigator) {
    val groups = remember { mutableStateOf<List<BookGroup>>(emptyList()) }
    LaunchedEffect(Unit) { db.bookGroupDao.flowAll().collect(ManageableGroupsCollector(groups)) }
    // The payload is the book's group bits as a Long. Text that is not a number starts with
    // nothing ticked.
    var selected by remember { mutableLongStateOf(overlay.payload.toLongOrNull() ?: 0L) }
    var adding by remember { mutableStateOf(false) }
    var managing by remember { mutableStateOf(false) }
    // Removes only this overlay, found by its key.
    val close = { navigator.dismissOverlay(overlay.key) }
    AppAlertDialog(
        onDismissRequest = close,
        title = stringResource(Res.string.select_group),
        confirmButton = AlertButton(stringResource(Res.string.ok)) {
            // Sends the bits as they are now, including any bits of groups not shown in this list,
            // because toggle changes only one bit at a time.
            navigator.emitOverlayResult("group_select", RouteResultPayload.GroupSelect(selected))
        },
        dismissButton = AlertButton(stringResource(Res.string.cancel)),
        neutralButton = AlertButton(stringResource(Res.string.group_manage), dismissOnClick = false) { managing = true },
    ) {
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
            // Only user groups are listed, so groups that are not one bit can't be ticked. The
            // groupId key keeps each row's state with its group.
            items(groups.value.filter { it.isUser() }, key = { it.groupId }) { g ->
                val checked = selected and g.groupId != 0L
                // Flips only this group's bit. With selected = 0b0101 and a group of 0b0100 that
                // is ticked, the result is 0b0001.
                val toggle = { selected = if (checked) selected and g.groupId.inv() else selected or g.groupId }
                Row(Modifier.fillMaxWidth().clickable(onClick = toggle), verticalAlignment = Alignment.CenterVertically) {
                    // The checkbox and the row both call the same toggle, so either one flips the
                    // bit once.
                    AppCheckbox(checked = checked, onCheckedChange = { toggle() })
                    Text(g.groupName, color = AppTheme.colors.primaryText)
                }
            }
            // A last row that opens the add dialog. A group added there appears in the list
            // through the flow.
            item {
                Text(
                    "+ " + stringResource(Res.string.group_add), color = AppTheme.colors.accent,
                    modifier = Modifier.fillMaxWidth().clickable { adding = true }.heightIn(min = 40.dp),
                )
            }
        }
    }
    // A group added from here isn't ticked automatically; the user ticks it after it shows up.
    if (adding) GroupEditHost(null) { adding = false }
    if (managing) GroupManageHost { managing = false }
}
