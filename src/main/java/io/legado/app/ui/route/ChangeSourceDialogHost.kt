/*
 * The change-source dialog of a book (book info, reader, audio player): the same book in the other
 * sources; picking one reads its details and toc and hands them to onPick.
 */
package io.legado.app.ui.route

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.SearchBook
import io.legado.app.help.toast.Toasters
import io.legado.app.ui.book.changesource.ChangeBookSourcePlatform
import io.legado.app.ui.book.changesource.ChangeBookSourcePlatformProviders
import io.legado.app.ui.book.changesource.ChangeBookSourceViewModelShared
import io.legado.app.ui.book.changesource.ChangeSourceBottomBar
import io.legado.app.ui.book.changesource.ChangeSourceItemActions
import io.legado.app.ui.book.changesource.ChangeSourceRefreshBar
import io.legado.app.ui.book.changesource.ChangeSourceScreenModel
import io.legado.app.ui.book.changesource.ChangeSourceTitleBar
import io.legado.app.ui.book.changesource.ChangeSourceUiActions
import io.legado.app.ui.book.changesource.CheckMenuItem
import io.legado.app.ui.book.changesource.RadioMenuItem
import io.legado.app.ui.book.changesource.SearchBookItemContent
import io.legado.app.ui.book.changesource.ScrollToIndex
import io.legado.app.ui.book.changesource.ScrollToLastSource
import io.legado.app.ui.book.changesource.ScrollToStart
import io.legado.app.ui.book.changesource.TextMenuItem
import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.component.FastScrollLazyColumn
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.compose.theme.AppTheme
import kotlinx.coroutines.launch

/** The switches of the change-source menus, each restarting the search. */
@Composable
internal fun ChangeSourceMenuItems(
    platform: ChangeBookSourcePlatform,
    groups: List<String>,
    vm: ChangeBookSourceViewModelShared,
    dismiss: () -> Unit,
    onSourceManage: () -> Unit,
) {
    // Each switch closes the menu, flips the stored platform value and restarts the search. The
    // group list is prefixed with an empty string that stands for all sources. For example, groups
    // [A, B] give the radio items "All sources", A and B.
    fun toggle(set: () -> Unit) {
        dismiss(); set(); refreshAfterSourcePick(vm)
    }
    TextMenuItem("Manage sources") { dismiss(); onSourceManage() }
    CheckMenuItem("Check author", platform.changeSourceCheckAuthor) { toggle { platform.changeSourceCheckAuthor = !platform.changeSourceCheckAuthor } }
    CheckMenuItem("Load info", platform.changeSourceLoadInfo) { toggle { platform.changeSourceLoadInfo = !platform.changeSourceLoadInfo } }
    CheckMenuItem("Load toc", platform.changeSourceLoadToc) { toggle { platform.changeSourceLoadToc = !platform.changeSourceLoadToc } }
    CheckMenuItem("Load word count", platform.changeSourceLoadWordCount) { toggle { platform.changeSourceLoadWordCount = !platform.changeSourceLoadWordCount } }
    (listOf("") + groups).forEach { g ->
        RadioMenuItem(g.ifEmpty { "All sources" }, platform.searchGroup == g) { toggle { platform.searchGroup = g } }
    }
}

/**
 * Shows the same book across other sources in a dialog. Searching runs in the shared vm, and its
 * flows are collected into a ChangeSourceScreenModel. Tapping a result loads that source's book
 * and toc; on success the search stops and the three results go to onPick.
 */
@Composable
fun ChangeSourceDialogHost(
    book: Book,
    onPick: (BookSource, Book, List<BookChapter>) -> Unit,
    onSourceEdit: (String) -> Unit,
    onSourceManage: () -> Unit,
    onDismiss: () -> Unit,
) {
    val platform = remember { ChangeBookSourcePlatformProviders.get() }
    val vm = remember(book.bookUrl) { ChangeBookSourceViewModelShared(book) }
    // The model receives the book and the word-count switch once, when it is created for this vm.
    val model = remember(vm) { ChangeSourceScreenModel(book, platform.changeSourceLoadWordCount) }
    val state by model.state.collectAsState()
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    var searchMode by remember { mutableStateOf(false) }
    var screenKey by remember { mutableStateOf("") }
    // While a tapped source is loading, further item clicks return at once. The title bar and
    // refresh bar also show busy during that time.
    var picking by remember { mutableStateOf(false) }
    DisposableEffect(vm) { ChangeSourceDisposeEffect(vm) }
    LaunchedEffect(vm) {
        launch { vm.searchDataFlow.collect(ChangeSourceSourcesCollector(model)) }
        launch { vm.groupsFlow.collect(ChangeSourceGroupsCollector(model)) }
        launch { vm.searchStateFlow.collect(ChangeSourceLoadingCollector(model, vm)) }
        // The format has three %d placeholders and one %s placeholder; the collector receives it
        // together with the model and vm.
        launch { vm.progressFlow.collect(ChangeSourceProgressCollector("%d found · %d/%d · %s", model, vm)) }
        refreshAfterSourcePick(vm)
    }
    val uiActions = remember(vm) {
        object : ChangeSourceUiActions {
            /**
             * On success the search is stopped before onPick is called. On failure the source name
             * and error are toasted. picking is reset after either outcome, so another source can
             * be tried.
             */
            override fun onItemClick(book: SearchBook) {
                if (picking) return
                picking = true
                scope.launch {
                    runCatching { vm.loadBook(book) }
                        .onSuccess { (source, newBook, toc) -> vm.stopSearch(); onPick(source, newBook, toc) }
                        .onFailure { Toasters.get().toast("${book.originName}: ${it.message}") }
                    picking = false
                }
            }
        }
    }
    val itemActions = remember(vm) {
        object : ChangeSourceItemActions {
            override fun onTop(book: SearchBook) { vm.topSource(book) }
            override fun onBottom(book: SearchBook) { vm.bottomSource(book) }
            override fun onEdit(book: SearchBook) = onSourceEdit(book.origin)
            override fun onDisable(book: SearchBook) { vm.disableSource(book) }
            override fun onDelete(book: SearchBook) { vm.deleteSource(book) }
            override fun getScore(book: SearchBook) = vm.getScore(book)
            override fun setScore(book: SearchBook, score: Int) = vm.setScore(book, score)
        }
    }
    // A row is current when its origin matches the book's and its bookUrl equals state.curBookUrl,
    // which is not necessarily book.bookUrl.
    fun isCurrent(b: SearchBook) = b.origin == book.origin && b.bookUrl == state.curBookUrl
    AppDialog(onDismiss) {
        Surface(Modifier.appDialogSize(fullHeight = true), AppTheme.DesignTokens.dialogShape, AppTheme.colors.fillet) {
            Column(Modifier.fillMaxSize()) {
                // The subtitle shows durText, or the author while durText is empty. Turning search
                // mode off also clears screenKey and the vm's filter. The refresh action stops a
                // running search and otherwise starts a new one.
                ChangeSourceTitleBar(
                    book.name, state.durText.ifEmpty { book.author }, searchMode, screenKey, state.isLoading || picking,
                    onDismiss, { searchMode = it; if (!it) { screenKey = ""; vm.screen(null) } }, { screenKey = it; vm.screen(it) },
                    { if (state.isLoading) vm.stopSearch() else refreshAfterSourcePick(vm) },
                ) { dismiss -> ChangeSourceMenuItems(platform, state.groups, vm, dismiss, onSourceManage) }
                ChangeSourceRefreshBar(state.isLoading || picking)
                FastScrollLazyColumn(Modifier.weight(1f).fillMaxWidth(), listState) {
                    // Keys combine origin and bookUrl, so the same url found in two sources still
                    // gets distinct keys.
                    items(state.sources.size, key = { state.sources[it].let { b -> b.origin + "|" + b.bookUrl } }) {
                        SearchBookItemContent(state.sources, state, itemActions, uiActions)(this, it)
                    }
                }
                // The first action scrolls to the current row. When indexOfFirst returns -1, no
                // scroll is launched.
                ChangeSourceBottomBar(
                    book.originName,
                    { state.sources.indexOfFirst(::isCurrent).takeIf { it >= 0 }?.let { scope.launch(block = ScrollToIndex(listState, it)) } },
                    { scope.launch(block = ScrollToStart(listState)) },
                    { scope.launch(block = ScrollToLastSource(state, listState)) },
                )
            }
        }
    }
}
