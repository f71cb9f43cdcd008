/*
 * Local book import: folder browser with book files to tick and add to the bookshelf. The file list
 * with its sort menu and selection bar is shared with the remote books page.
 */
package io.legado.app.ui.route

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.ui.book.import_.ImportBookScreenModel
import io.legado.app.ui.book.import_.ImportBookUiEvent
import io.legado.app.ui.book.import_.ImportFileRow
import io.legado.app.ui.book.import_.ImportScaffold
import io.legado.app.ui.book.import_.ImportSortItem
import io.legado.app.ui.book.import_.ImportUiState
import io.legado.app.ui.compose.component.AppTitleBar
import io.legado.app.ui.compose.component.OverflowMenu
import io.legado.app.ui.compose.component.SelectActionBar
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.PlatformServiceProviders
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.ScreenModelStore
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Draws the file grid for a folder: an optional ".." row, then folders and book files, a sort
 * menu, and a selection bar whose add button calls onAdd. Every callback receives a file path or a
 * sort index. The caller's extra buttons go in actions and appear before the overflow menu.
 */
@Composable
internal fun ImportFilesContent(
    title: String,
    state: ImportUiState,
    canGoUp: Boolean,
    onBack: () -> Unit,
    onUp: () -> Unit,
    onOpen: (String) -> Unit,
    onToggle: (String) -> Unit,
    onSelectAll: (Boolean) -> Unit,
    onSort: (Int) -> Unit,
    onAdd: () -> Unit,
    actions: @Composable RowScope.() -> Unit,
) {
    // Only plain files that are not already on the shelf can be ticked. For example, two folders
    // plus three books with one of them shelved gives 2. The action bar uses the same filter for
    // its invert callback, which toggles each of those files.
    val selectable = state.files.count { !it.isDir && !it.onShelf }
    // The empty message needs both conditions, so it does not flash while a folder is still
    // loading.
    ImportScaffold(
        state.path, state.loading, !state.loading && state.files.isEmpty(), "No folders or book files (txt, epub) here",
        titleBar = {
            AppTitleBar(title, onBack) {
                actions()
                // The sort index is the label's position (0 name, 1 size, 2 time). The checked
                // item is the one equal to state.sort. Picking an item calls onSort and then
                // closes the menu.
                OverflowMenu { dismiss ->
                    listOf("Sort by name", "Sort by size", "Sort by time").forEachIndexed { i, label ->
                        ImportSortItem(label, state.sort == i) { onSort(i); dismiss() }
                    }
                }
            }
        },
        actionBar = {
            SelectActionBar(state.selected.size, selectable, onSelectAll, { state.files.filter { !it.isDir && !it.onShelf }.forEach { onToggle(it.path) } },
                deleteText = "Add to bookshelf", onDelete = onAdd)
        },
    ) {
        // The ".." row spans the whole grid line and appears only when canGoUp is true. It has no
        // extension, size or time, so it gets an empty string and zeros, and tapping it calls
        // onUp.
        if (canGoUp) item(span = { GridItemSpan(maxLineSpan) }) { ImportFileRow("..", false, true, false, false, false, "", 0, 0, onUp) }
        // Rows are keyed by path, so they keep their identity when the sort changes. A tap opens a
        // folder, toggles a file not on the shelf, and does nothing for a shelved file. The
        // extension is the uppercased text after the last dot: "a.b.epub" gives "EPUB", and a name
        // with no dot gives "".
        items(state.files, key = { it.path }) { f ->
            ImportFileRow(
                f.name, f.isDir, false, !f.isDir && !f.onShelf, f.path in state.selected, f.onShelf,
                f.name.substringAfterLast('.', "").uppercase(), f.size, f.lastModified,
                onClick = { if (f.isDir) onOpen(f.path) else if (!f.onShelf) onToggle(f.path) },
            )
        }
    }
}

@Composable
fun ImportBookRoute(entry: RouteEntry, navigator: AppNavigator, screenModelStore: ScreenModelStore) {
    // The model is created once per route entry and then reused from the store.
    val model = screenModelStore.getOrCreateTyped(entry) { ImportBookScreenModel() }
    val state by model.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Going up is allowed only when state.path is set and has a parent. "/sdcard/Books" has parent
    // "/sdcard", so the result is true. For "/" or a null path the result is false.
    ImportFilesContent(
        "Import local books", state, state.path?.let { java.io.File(it).parent } != null, { navigator.pop() },
        { model.dispatch(ImportBookUiEvent.Up) }, { model.dispatch(ImportBookUiEvent.Open(it)) },
        { model.dispatch(ImportBookUiEvent.Toggle(it)) }, { model.dispatch(ImportBookUiEvent.SelectAll(it)) },
        { model.dispatch(ImportBookUiEvent.Sort(it)) }, { model.dispatch(ImportBookUiEvent.AddToShelf) },
    ) {
        // The directory picker runs on ioDispatcher. If it returns null, nothing is dispatched;
        // otherwise the chosen path is opened like a folder tap.
        IconButton({
            scope.launch {
                withContext(ioDispatcher) { PlatformServiceProviders.get().files.pickDirectory() }?.let { model.dispatch(ImportBookUiEvent.Open(it)) }
            }
        }) { Icon(Icons.Filled.FolderOpen, "Choose a folder", tint = AppTheme.colors.primaryText) }
    }
}
