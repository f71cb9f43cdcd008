/*
 * Shows a dialog for managing the keyboard assist entries stored in the database. It copies the
 * DAO's flow into a local state list and lets the user add, edit, delete and drag entries into a
 * new order. A second dialog edits one entry's key and value. Every write goes to the DAO on the
 * IO dispatcher, and the screen learns of a change only when the flow emits again and replaces the
 * list. Drag moves only reorder the in-memory list until the drag stops, when persistOrder
 * renumbers and saves the entries.
 */
package io.legado.app.ui.widget.keyboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.KeyboardAssist
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.component.AppDialogSizes
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.compose.component.AppUnderlineTextField
import io.legado.app.ui.compose.component.DialogTitleBar
import io.legado.app.ui.compose.component.RuleManageScaffold
import io.legado.app.ui.compose.platform.rememberNavigationBarPaddingValues
import io.legado.app.ui.compose.platform.rememberPainter
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppNavigatorProviders
import io.legado.app.ui.root.AppOverlay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.assists_key_config
import legado.ui.generated.resources.cancel
import legado.ui.generated.resources.delete
import legado.ui.generated.resources.ok
import org.jetbrains.compose.resources.stringResource

@Composable
fun KeyboardAssistsConfigOverlayContent(
    overlay: AppOverlay.Dialog,
    navigator: AppNavigator,
) {
    val scope = rememberCoroutineScope()
    // Keyed on the overlay key, so a different overlay starts with an empty list and fresh edit
    // state. Only the collector below fills this list.
    val items = remember(overlay.key) { mutableStateListOf<KeyboardAssist>() }
    // Null means the edit dialog adds a new entry; otherwise the dialog replaces this entry.
    var editing by remember(overlay.key) { mutableStateOf<KeyboardAssist?>(null) }
    var showEdit by remember(overlay.key) { mutableStateOf(false) }
    // One stable lambda is shared by the dialog's own dismissal and the title bar close button.
    val dismiss = remember(overlay, navigator) { { navigator.dismissOverlay(overlay.key) } }

    // Each emission clears and refills the list, so the database contents overwrite any reorder
    // that has not been saved yet. An error is printed and ends the collection, leaving the last
    // list on screen.
    LaunchedEffect(overlay.key) {
        AppDbProviders.get().keyboardAssistsDao.flowAll
            .catch { error -> error.printStackTrace() }
            .flowOn(ioDispatcher)
            .collect { list ->
                items.clear()
                items.addAll(list)
            }
    }

    AppDialog(
        onDismissRequest = dismiss,
        properties = AppDialogSizes.properties(),
    ) {
        Surface(
            modifier = Modifier.appDialogSize(expandWidth = true),
            shape = AppTheme.DesignTokens.shapeDefault,
            color = AppTheme.colors.fillet,
        ) {
            // onMove only reorders the in-memory list; nothing is saved until the drag handle
            // reports that the drag stopped.
            RuleManageScaffold<KeyboardAssist>(
                items = items,
                key = { item -> "${item.type}#${item.key}" },
                onMove = { from, to -> items.add(to, items.removeAt(from)) },
                topBar = {
                    DialogTitleBar(
                        title = stringResource(Res.string.assists_key_config),
                        onClose = dismiss,
                        actions = {
                            IconButton(onClick = {
                                editing = null
                                showEdit = true
                            }) {
                                Icon(Icons.Default.Add, contentDescription = null)
                            }
                        },
                    )
                },
                safeBottomPadding = rememberNavigationBarPaddingValues(),
            ) { item ->
                val colors = AppTheme.colors
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Tapping a row opens the edit dialog prefilled with that entry, which
                            // the dialog will replace on confirm.
                            editing = item
                            showEdit = true
                        }
                        .longPressDraggableHandle(onDragStopped = { persistOrder(items, scope) })
                        .padding(AppTheme.DesignTokens.spacingLg),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(item.key, modifier = Modifier.weight(1f), color = colors.primaryText, maxLines = 1)
                    Icon(
                        painter = rememberPainter("ic_clear_all"),
                        contentDescription = stringResource(Res.string.delete),
                        modifier = Modifier
                            .size(24.dp)
                            .clickable {
                                // The row is not removed here; it disappears when the DAO flow
                                // emits a list without it.
                                scope.launch(ioDispatcher) {
                                    AppDbProviders.get().keyboardAssistsDao.delete(item)
                                }
                            },
                        tint = colors.primaryText,
                    )
                }
            }
        }
    }

    if (showEdit) {
        val current = editing
        // Keyed on showEdit as well, so the fields are seeded again from current each time the
        // dialog opens, instead of keeping text from an earlier session. They start empty when
        // adding.
        var editKey by remember(overlay.key, showEdit) { mutableStateOf(current?.key ?: "") }
        var editValue by remember(overlay.key, showEdit) { mutableStateOf(current?.value ?: "") }
        AppAlertDialog(
            onDismissRequest = { showEdit = false },
            title = "辅助按键",
            confirmButton = AlertButton(
                text = stringResource(Res.string.ok),
                onClick = {
                    scope.launch(ioDispatcher) {
                        // An edit is stored as a delete followed by an insert (the key is part of
                        // the primary key); it keeps its type and place, a new key goes last.
                        // The dialog closes at once without waiting for this write.
                        val dao = AppDbProviders.get().keyboardAssistsDao
                        current?.let { dao.delete(it) }
                        dao.insert(
                            current?.copy(key = editKey, value = editValue)
                                ?: KeyboardAssist(key = editKey, value = editValue, serialNo = (items.maxOfOrNull { it.serialNo } ?: 0) + 1)
                        )
                    }
                    showEdit = false
                },
            ),
            dismissButton = AlertButton(
                text = stringResource(Res.string.cancel),
                onClick = { showEdit = false },
            ),
        ) {
            Column(modifier = Modifier.padding(horizontal = AppTheme.DesignTokens.spacingDefault)) {
                AppUnderlineTextField(
                    value = editKey,
                    onValueChange = { editKey = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = "key",
                    singleLine = true,
                )
                AppUnderlineTextField(
                    value = editValue,
                    onValueChange = { editValue = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = "value",
                    singleLine = true,
                )
            }
        }
    }
}

// Renumbers the items by their list position and saves the new order.
private fun persistOrder(items: List<KeyboardAssist>, scope: CoroutineScope) {
    // Numbering starts at 1, so three entries after a drag get serialNo 1, 2 and 3 in display
    // order. The objects are changed in place, so the instances in the state list carry the new
    // numbers too.
    items.forEachIndexed { index, item -> item.serialNo = index + 1 }
    // Copied to an array before the coroutine starts, so the write uses this order even if the
    // flow refills the list in the meantime.
    val snapshot = items.toTypedArray()
    scope.launch(ioDispatcher) {
        // Every entry is updated, not only the moved one, because any of their positions may have
        // shifted.
        AppDbProviders.get().keyboardAssistsDao.update(*snapshot)
    }
}

/** Opens this dialog above whatever shows; the editors' key bar calls it from its settings key. */
fun showKeyboardAssistsConfig() {
    AppNavigatorProviders.getOrNull()?.showOverlay(AppOverlay.Dialog("keyboardAssistsConfig", ""))
}
