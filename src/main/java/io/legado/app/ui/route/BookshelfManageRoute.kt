/*
 * Bookshelf manage: the group's books with check boxes, a search, and actions on the selection
 * (delete, change source, cache chapters, export as EPUB). Rows recompose through per-book ticks
 * raised by the cache, export and change-source events.
 */
package io.legado.app.ui.route

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookSource
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.model.CacheBookShared
import io.legado.app.service.ExportBookEpubShared
import io.legado.app.ui.book.manage.BookshelfManageScreenModel
import io.legado.app.ui.book.manage.BookshelfManageUiEvent
import io.legado.app.ui.book.manage.SourcePickerDialog
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.compose.component.AppCheckbox
import io.legado.app.ui.compose.component.AppSearchField
import io.legado.app.ui.compose.component.AppTitleBar
import io.legado.app.ui.compose.component.FastScrollLazyColumn
import io.legado.app.ui.compose.component.SelectAction
import io.legado.app.ui.compose.component.SelectActionBar
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.PlatformServiceProviders
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.ScreenModelStore
import io.legado.app.ui.root.toRouteRef
import io.legado.app.utils.FlowBus
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Draws the manage screen for one route entry. The screen model comes from screenModelStore and is
 * keyed by that entry. InitGroup with the route's groupId is dispatched inside the factory lambda,
 * so it runs together with creating the model and not on every recomposition. User actions go to
 * the model through dispatch, while progress and selection flow back through the collectors
 * started below.
 */
@Composable
fun BookshelfManageRoute(entry: RouteEntry, navigator: AppNavigator, screenModelStore: ScreenModelStore) {
    // The cast throws ClassCastException for any entry whose route is not
    // AppRoute.BookshelfManage.
    val route = entry.route as AppRoute.BookshelfManage
    val model = screenModelStore.getOrCreateTyped(entry) {
        BookshelfManageScreenModel().apply { dispatch(BookshelfManageUiEvent.InitGroup(route.groupId)) }
    }
    // The flows, the cacheChapters map and the batch change-source state read below all come from
    // manageVm. Every user action instead goes through model.dispatch.
    val vm = model.manageVm
    val state by model.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Keyed by bookUrl. The check boxes never write this map; they only dispatch Toggle events.
    // The map is handed to the selection collector together with selectedCount.
    val checkedMap = remember { mutableStateMapOf<String, Boolean>() }
    val selectedCount = remember { mutableIntStateOf(0) }
    // Maps a bookUrl to a counter. Each row reads its own entry, so bumping one counter recomposes
    // only that row. The map is passed to the cache, saveContent, download and export collectors.
    val bookTicks = remember { mutableStateMapOf<String, Int>() }
    val changingSource = remember { mutableStateOf(false) }
    val changeSourceText = remember { mutableStateOf("") }
    // Seeded from CacheBookShared.isRun() at first composition, so the "Caching chapters…" line is
    // already correct before any upDownload event arrives.
    val downloadRunning = remember { mutableStateOf(CacheBookShared.isRun()) }
    var deleteTarget by remember { mutableStateOf<DeleteTarget?>(null) }
    var sources by remember { mutableStateOf<List<BookSource>?>(null) }
    // Keyed on vm, so these collectors start once per vm. They are all cancelled together when the
    // route leaves composition or vm changes. The selection collector gets a Ref that starts as an
    // empty set.
    LaunchedEffect(vm) {
        launch { vm.selection.collect(BookshelfManageSelectionCollector(Ref.ObjectRef<Set<String>>().apply { element = emptySet() }, checkedMap, selectedCount)) }
        launch { vm.batchChangeSourceRunning.collect(BookshelfManageBooleanCollector(changingSource)) }
        launch { vm.batchChangeSourceText.collect(BookshelfManageTextCollector(changeSourceText)) }
        launch { vm.cacheLoaded.collect(BookshelfManageUrlsCollector(bookTicks)) }
        launch { FlowBus.with<Any>("saveContent").collect(BookshelfManageChapterCollector(vm, bookTicks)) }
        launch { FlowBus.with<Any>("upDownload").collect(BookshelfManageRunningCollector(bookTicks, downloadRunning)) }
        launch { FlowBus.with<Any>("exportBook").collect(BookshelfManageTickCollector(bookTicks)) }
        // Results the navigator delivers for this entry's id pass through
        // BookshelfManageFilterFlow first. Only then do they reach the collector that holds the
        // model and route.
        launch { BookshelfManageFilterFlow(navigator.resultsFor(entry.id)).collect(BookshelfManageDeletedCollector(model, route)) }
    }
    // The callback is remembered per vm, so one instance is reused. The effect below calls it
    // again with the new list each time state.books changes, for example after a search narrows
    // the shelf.
    val loadCacheFiles = remember(vm) { BookshelfManageCacheFilesCallback(vm) }
    LaunchedEffect(state.books) { loadCacheFiles(state.books) }
    // With one book, the user picks a save path that defaults to "<name>.epub". With several
    // books, one directory is picked and each book gets its own ExportEpub with path
    // dir/<name>.epub. Both pickers run on ioDispatcher. A null result returns from the coroutine
    // without dispatching anything.
    fun exportTo(books: List<Book>) = scope.launch {
        val services = PlatformServiceProviders.get()
        if (books.size == 1) {
            val path = withContext(ioDispatcher) { SavePathPicker(services, "${books[0].name}.epub").pick() } ?: return@launch
            model.dispatch(BookshelfManageUiEvent.ExportEpub(books[0], path))
        } else {
            val dir = withContext(ioDispatcher) { services.files.pickDirectory() } ?: return@launch
            books.forEach { model.dispatch(BookshelfManageUiEvent.ExportEpub(it, File(dir, "${it.name}.epub").path)) }
        }
    }
    // A lambda rather than a value, so each call re-filters the current state.books. A book that
    // is checked but not in the current list, for example because a search hides it, is left out
    // of deletes and exports.
    val selected = { state.books.filter { checkedMap[it.bookUrl] == true } }
    Column(Modifier.fillMaxSize()) {
        AppTitleBar("Bookshelf manage", { navigator.pop() }, searchContent = {
            AppSearchField(state.search, { model.dispatch(BookshelfManageUiEvent.Search(it)) }, "Search books")
        })
        // The change-source line appears only while changingSource is true, whatever text is
        // stored. With both flags true there are two lines, the change-source line first.
        val status = listOfNotNull(
            changeSourceText.value.takeIf { changingSource.value }?.let { "Changing source: $it" },
            "Caching chapters…".takeIf { downloadRunning.value },
        )
        status.forEach { Text(it, Modifier.padding(horizontal = AppTheme.DesignTokens.spacingLg), AppTheme.colors.accent, 13.sp) }
        FastScrollLazyColumn(Modifier.weight(1f)) {
            items(state.books, key = { it.bookUrl }) { book ->
                bookTicks[book.bookUrl]
                // Null when the vm has no chapter list for this url, in which case the "cached"
                // part is dropped. For example, 12 cached chapters of 300 show as "cached 12/300".
                val cached = vm.cacheChapters[book.bookUrl]?.size
                val export = ExportBookEpubShared.exportProgress[book.bookUrl]
                val waiting = CacheBookShared.get(book.bookUrl)?.waitCount
                Row(
                    Modifier.fillMaxWidth().clickable { model.dispatch(BookshelfManageUiEvent.Toggle(book.bookUrl)) }
                        .padding(horizontal = AppTheme.DesignTokens.spacingDefault),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AppCheckbox(checkedMap[book.bookUrl] == true, { model.dispatch(BookshelfManageUiEvent.Toggle(book.bookUrl)) })
                    Column(Modifier.weight(1f)) {
                        Text(book.name, color = AppTheme.colors.primaryText)
                        // Null parts are dropped and the rest are joined with "  ·  ". A blank
                        // author becomes null, so no separator leads the line. For example, author
                        // "A" with 3 waiting gives "A  ·  3 waiting".
                        Text(
                            listOfNotNull(book.author.ifBlank { null }, cached?.let { "cached $it/${book.totalChapterNum}" },
                                waiting?.let { "$it waiting" }, export?.let { "exporting $it" }).joinToString("  ·  "),
                            color = AppTheme.colors.secondaryText, fontSize = 13.sp,
                        )
                    }
                    IconButton({ navigator.push(AppRoute.BookInfo(book.toRouteRef()), "book_info") }) {
                        Icon(Icons.AutoMirrored.Filled.MenuBook, "Book info", tint = AppTheme.colors.secondaryText)
                    }
                    // Targets just this row's book, independent of which boxes are checked.
                    IconButton({ deleteTarget = DeleteTarget.Single(book) }) { Icon(Icons.Filled.Delete, "Delete", tint = AppTheme.colors.secondaryText) }
                }
            }
        }
        // The first count is the checked books within the current list, and the second is the list
        // size. Delete opens the dialog only when at least one book is selected.
        SelectActionBar(
            selected().size, state.books.size,
            onSelectAll = { model.dispatch(BookshelfManageUiEvent.SelectAll(it)) },
            onInvert = { model.dispatch(BookshelfManageUiEvent.InvertSelection) },
            deleteText = "Delete",
            onDelete = { if (selected().isNotEmpty()) deleteTarget = DeleteTarget.Selection },
            menuActions = listOf(
                SelectAction("Change source") { scope.launch { sources = AppDbProviders.get().bookSourceDao.all().filter { it.enabled } } },
                SelectAction("Cache all chapters") { model.dispatch(BookshelfManageUiEvent.CacheSelected) },
                SelectAction("Export as EPUB") { selected().takeIf { it.isNotEmpty() }?.let { exportTo(it) } },
            ),
        )
    }
    // The dialog stays up while deleteTarget is non-null. remember(target) resets deleteFiles to
    // false each time a new target is set.
    deleteTarget?.let { target ->
        var deleteFiles by remember(target) { mutableStateOf(false) }
        val books = when (target) {
            is DeleteTarget.Single -> listOf(target.book)
            // A selection target is resolved at composition time, so it follows the current checks
            // and search.
            DeleteTarget.Selection -> selected()
        }
        // One book shows its name in the title; otherwise the count is shown, for example "Delete
        // 3 books?". Confirm dispatches Delete with the books resolved here and the current
        // deleteFiles flag. Dismissing clears deleteTarget.
        AppAlertDialog(
            { deleteTarget = null }, "Delete ${if (books.size == 1) books[0].name else "${books.size} books"}?",
            confirmButton = AlertButton("Delete", onClick = { model.dispatch(BookshelfManageUiEvent.Delete(books, deleteFiles)) }),
            dismissButton = AlertButton("Cancel"),
        ) {
            // The target's showCheckbox decides whether the files option appears. Tapping the row
            // and tapping the box both flip the same flag.
            if (target.showCheckbox) Row(Modifier.clickable { deleteFiles = !deleteFiles }, verticalAlignment = Alignment.CenterVertically) {
                AppCheckbox(deleteFiles, { deleteFiles = it })
                Text("Also delete the files of local books", color = AppTheme.colors.primaryText)
            }
        }
    }
    // The picker stays up while sources is non-null, and dismissing clears it. The delay value is
    // read from model.changeSourceDelay and written back to it. Choosing a source dispatches
    // ChangeSource.
    sources?.let { list ->
        SourcePickerDialog(list, model.changeSourceDelay, { model.dispatch(BookshelfManageUiEvent.ChangeSource(it)) },
            { model.changeSourceDelay = it }, onDismiss = { sources = null })
    }
}
