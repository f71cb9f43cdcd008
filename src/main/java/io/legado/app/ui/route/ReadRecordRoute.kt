/*
 * The reading record page: search in the title bar, a menu for sorting, recording and clearing.
 */
package io.legado.app.ui.route

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import io.legado.app.ui.about.ReadRecordScreen
import io.legado.app.ui.about.ReadRecordScreenModel
import io.legado.app.ui.about.ReadRecordUiEvent
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.compose.component.AppMenuCheckbox
import io.legado.app.ui.compose.component.AppSearchField
import io.legado.app.ui.compose.component.AppTitleBar
import io.legado.app.ui.compose.component.OverflowMenu
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.ScreenModelStore

@Composable
fun ReadRecordRoute(entry: RouteEntry, navigator: AppNavigator, screenModelStore: ScreenModelStore) {
    // The model is kept per route entry, so search text and sort mode survive recomposition.
    val model = screenModelStore.getOrCreateTyped(entry) { ReadRecordScreenModel() }
    val state by model.state.collectAsState()
    // Set from the menu and cleared when the dialog closes. It controls only the confirmation
    // dialog.
    var confirmClear by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        // The search field dispatches on each text change and on focus changes. On submit it sends
        // the current state.search instead of a separate value.
        AppTitleBar(
            "Reading record", { navigator.pop() },
            searchContent = {
                AppSearchField(state.search, { model.dispatch(ReadRecordUiEvent.SearchChanged(it)) }, "Search books",
                    textFieldModifier = Modifier.onFocusChanged { model.dispatch(ReadRecordUiEvent.SetSearchFocused(it.isFocused)) },
                    onSearch = { model.dispatch(ReadRecordUiEvent.SearchSubmitted(state.search)) })
            },
        ) {
            // The sort index is the label's position (0 last read, 1 reading time, 2 name). The
            // checkbox is ticked where it equals state.sortMode. Each pick dispatches first and
            // then closes the menu.
            OverflowMenu { dismiss ->
                listOf("Sort by last read", "Sort by reading time", "Sort by name").forEachIndexed { i, label ->
                    DropdownMenuItem({ model.dispatch(ReadRecordUiEvent.ChangeSortMode(i)); dismiss() }) {
                        AppMenuCheckbox(state.sortMode == i); Text(label, color = AppTheme.colors.primaryText)
                    }
                }
                // The checkbox shows state.enableRecord, and the item flips it through the model.
                DropdownMenuItem({ model.dispatch(ReadRecordUiEvent.ToggleEnableRecord); dismiss() }) {
                    AppMenuCheckbox(state.enableRecord); Text("Record reading time", color = AppTheme.colors.primaryText)
                }
                // This item does not clear anything itself; it only opens the confirmation dialog.
                DropdownMenuItem({ confirmClear = true; dismiss() }) { Text("Clear all records", color = AppTheme.colors.primaryText) }
            }
        }
        // The record list draws from the same state and sends its events through dispatch.
        ReadRecordScreen(state, model::dispatch)
    }
    // ClearAll is dispatched only by the Clear button. Cancel or any other dismissal just resets
    // confirmClear.
    if (confirmClear) AppAlertDialog({ confirmClear = false }, "Clear all records?",
        confirmButton = AlertButton("Clear", onClick = { model.dispatch(ReadRecordUiEvent.ClearAll) }), dismissButton = AlertButton("Cancel"))
}
