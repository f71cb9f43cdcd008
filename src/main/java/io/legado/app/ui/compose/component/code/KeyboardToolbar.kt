/*
 * The editors' key bar: the user's assist keys (inserted at the cursor), undo, redo, the assist
 * key settings and, when the editor offers a search target, a find bar.
 */
package io.legado.app.ui.compose.component.code

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.legado.app.data.AppDbProviders
import io.legado.app.ui.compose.component.AppSearchField
import io.legado.app.ui.compose.theme.AppTheme
import kotlinx.coroutines.flow.flowOf

/**
 * The caller keeps one instance. searching shows the find row and query holds the search box text.
 * Both are snapshot state, so changes recompose the toolbar.
 */
class KeyboardToolbarState {
    var searching by mutableStateOf(false)
    var query by mutableStateOf("")
}

@Composable
fun KeyboardToolbar(
    state: KeyboardToolbarState,
    onInsert: (String) -> Unit,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    onShowKeyboardConfig: () -> Unit = {},
    onOpenConfig: () -> Unit = onShowKeyboardConfig,
    searchTarget: () -> CodeEditorSearchTarget? = { null },
) {
    val c = AppTheme.colors
    // searchTarget is called once and the result is kept until a different lambda instance is
    // passed. A caller that creates a new lambda at every composition causes a new call each time.
    val target = remember(searchTarget) { searchTarget() }
    // The flow is obtained once for this composition. If looking up the database provider or its
    // DAO throws, runCatching swaps in a flow of an empty list, so the toolbar still shows its
    // fixed buttons. Only obtaining the flow is guarded; collection starts from an empty list.
    val assists by remember {
        runCatching { AppDbProviders.get().keyboardAssistsDao.flowAll }.getOrNull() ?: flowOf(emptyList())
    }.collectAsState(emptyList())
    Column(Modifier.fillMaxWidth().background(c.bottomBackground)) {
        // The find row needs both the searching flag and a search target. If searching is true but
        // there is no target, the row is not shown.
        if (state.searching && target != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each keystroke stores the query and searches again, selecting the nearest match
                // at or after the caret. The keyboard's search action steps to the next match.
                AppSearchField(
                    value = state.query,
                    onValueChange = { state.query = it; target.search(it) },
                    modifier = Modifier.weight(1f).padding(AppTheme.DesignTokens.spacingXs),
                    onSearch = target::next,
                )
                // Up steps back and down steps forward, both wrapping at the ends. Close hides the
                // row and clears the highlights; state.query keeps its old text.
                IconButton(onClick = target::previous) { Icon(Icons.Filled.KeyboardArrowUp, null, tint = c.primaryText) }
                IconButton(onClick = target::next) { Icon(Icons.Filled.KeyboardArrowDown, null, tint = c.primaryText) }
                IconButton(onClick = { state.searching = false; target.close() }) { Icon(Icons.Filled.Close, null, tint = c.primaryText) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The assist keys take the remaining width and scroll sideways, so undo, redo, search
            // and settings always stay visible.
            Row(Modifier.weight(1f).horizontalScroll(rememberScrollState())) {
                // Each button shows the assist's key and inserts its value through onInsert.
                assists.forEach { a ->
                    TextButton(onClick = { onInsert(a.value) }) { Text(a.key, color = c.primaryText) }
                }
            }
            IconButton(onClick = onUndo) { Icon(Icons.AutoMirrored.Filled.Undo, null, tint = c.primaryText) }
            IconButton(onClick = onRedo) { Icon(Icons.AutoMirrored.Filled.Redo, null, tint = c.primaryText) }
            if (target != null) {
                // Opening the find bar calls leaveEditor so the search box can take the keyboard.
                // Closing it clears the query and highlights held by the target.
                IconButton(onClick = {
                    state.searching = !state.searching
                    if (state.searching) target.leaveEditor() else target.close()
                }) { Icon(Icons.Filled.Search, null, tint = c.primaryText) }
            }
            // onOpenConfig defaults to onShowKeyboardConfig, so either name opens the assist key
            // settings.
            IconButton(onClick = onOpenConfig) { Icon(Icons.Filled.Settings, null, tint = c.primaryText) }
        }
    }
}
