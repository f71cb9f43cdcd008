/*
 * The reader's change-chapter-source dialog: the book in the other sources; a source's chapter list
 * opens at the matching chapter, and a picked chapter's text replaces the current chapter's.
 */
package io.legado.app.ui.route

import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.SearchBook
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.toast.Toasters
import io.legado.app.model.webBook.WebBook
import io.legado.app.ui.book.changesource.ChangeBookSourcePlatformProviders
import io.legado.app.ui.book.changesource.ChangeBookSourceViewModelShared
import io.legado.app.ui.book.changesource.ChangeChapterSourceItemActions
import io.legado.app.ui.book.changesource.ChangeChapterSourceMenuActions
import io.legado.app.ui.book.changesource.ChangeChapterSourceScreen
import io.legado.app.ui.book.changesource.ChangeChapterSourceScreenModel
import io.legado.app.ui.book.changesource.ChangeChapterSourceUiActions
import io.legado.app.ui.book.changesource.ChangeChapterSourceUiEvent as E
import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.compose.theme.AppTheme
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows the dialog for the chapter at chapterIndex. Search results and loading state reach a
 * ChangeChapterSourceScreenModel through collectors on the shared vm. The one toc open at a time
 * is remembered in picked. A chosen chapter's content is fetched, processed against the current
 * book, and passed as a string to onReplaceContent.
 */
@Composable
fun ChangeChapterSourceDialogHost(
    book: Book,
    chapterIndex: Int,
    chapterTitle: String,
    onReplaceContent: (String) -> Unit,
    onPick: (BookSource, Book, List<BookChapter>) -> Unit,
    onSourceEdit: (String) -> Unit,
    onSourceManage: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The provider holds the persisted switches and the search group. The same instance is read
    // for seeding the model and written by the toggles below.
    val p = remember { ChangeBookSourcePlatformProviders.get() }
    // Keyed on bookUrl, so a different book gets a new vm. Through remember(vm) and the vm-keyed
    // effects, that also means a new model, a new disposal and restarted collectors.
    val vm = remember(book.bookUrl) { ChangeBookSourceViewModelShared(book) }
    val model = remember(vm) {
        // Seeds the book, the reader's chapter title and index, and the current url. Then the four
        // switches and the group are copied from the provider, so the first state matches the
        // saved preferences.
        ChangeChapterSourceScreenModel().apply {
            dispatch(E.BookInitialized(book))
            dispatch(E.ChapterInfoUpdated(chapterTitle, chapterIndex))
            dispatch(E.CurBookUrlChanged(book.bookUrl))
            dispatch(E.SearchGroupChanged(p.searchGroup))
            dispatch(E.CheckAuthorChanged(p.changeSourceCheckAuthor))
            dispatch(E.LoadInfoChanged(p.changeSourceLoadInfo))
            dispatch(E.LoadTocChanged(p.changeSourceLoadToc))
            dispatch(E.LoadWordCountChanged(p.changeSourceLoadWordCount))
        }
    }
    val state by model.state.collectAsState()
    val scope = rememberCoroutineScope()
    // The source and book whose toc is currently shown. It stays null until a toc load succeeds,
    // and chapter picks ignore clicks until then.
    val picked = remember { mutableStateOf<Pair<BookSource, Book>?>(null) }
    DisposableEffect(vm) { ChangeChapterDisposeEffect(vm) }
    // Feeds search results, groups and loading state into the model, then starts the first search
    // for this vm.
    LaunchedEffect(vm) {
        launch { vm.searchDataFlow.collect(ChangeChapterSourcesCollector(model)) }
        launch { vm.groupsFlow.collect(ChangeChapterGroupsCollector(model)) }
        launch { vm.searchStateFlow.collect(ChangeChapterLoadingCollector(model)) }
        refreshAfterGroupPick(vm)
    }
    // Saves the group in the provider, updates the model and restarts the search. It serves both
    // group callbacks of the screen.
    fun pickGroup(group: String) {
        p.searchGroup = group
        model.dispatch(E.SearchGroupChanged(group))
        refreshAfterGroupPick(vm)
    }
    val actions = remember(vm) {
        object : ChangeChapterSourceUiActions, ChangeChapterSourceMenuActions, ChangeChapterSourceItemActions {
            override fun onBack() = onDismiss()
            /**
             * Reads model.state.value at click time. A click stops a running search and otherwise
             * starts a new one.
             */
            override fun onStartStop() = if (model.state.value.isLoading) vm.stopSearch() else refreshAfterGroupPick(vm)
            override fun onScreen(key: String?) = vm.screen(key)
            /**
             * Leaving search mode clears the screen filter with null. Entering it changes nothing.
             */
            override fun onSearchModeChange(enabled: Boolean) { if (!enabled) vm.screen(null) }
            override fun onBookSourceManage() = onSourceManage()
            /**
             * The preference is written first, then the model is told, then the search restarts,
             * so the stored switch is already updated when the new search begins.
             */
            private fun toggle(event: E, set: () -> Unit) { set(); model.dispatch(event); refreshAfterGroupPick(vm) }
            override fun onCheckAuthorChange(value: Boolean) = toggle(E.CheckAuthorChanged(value)) { p.changeSourceCheckAuthor = value }
            override fun onLoadWordCountChange(value: Boolean) = toggle(E.LoadWordCountChanged(value)) { p.changeSourceLoadWordCount = value }
            override fun onLoadInfoChange(value: Boolean) = toggle(E.LoadInfoChanged(value)) { p.changeSourceLoadInfo = value }
            override fun onLoadTocChange(value: Boolean) = toggle(E.LoadTocChanged(value)) { p.changeSourceLoadToc = value }
            override fun onTop(book: SearchBook) { vm.topSource(book) }
            override fun onBottom(book: SearchBook) { vm.bottomSource(book) }
            override fun onEdit(book: SearchBook) = onSourceEdit(book.origin)
            override fun onDisable(book: SearchBook) { vm.disableSource(book) }
            override fun onDelete(book: SearchBook) { vm.deleteSource(book) }
            override fun getScore(book: SearchBook) = vm.getScore(book)
            override fun setScore(book: SearchBook, score: Int) = vm.setScore(book, score)
            /**
             * A null item is ignored.
             */
            override fun onItemClick(book: SearchBook?) { book?.let(::showToc) }
            /**
             * Opens the toc panel, marks it loading and clears the previous list, so another
             * source's chapters never show while the new toc loads. The loading flag is cleared
             * after both success and failure. A failure toasts the source name with the error
             * message.
             */
            private fun showToc(item: SearchBook) {
                model.dispatch(E.TocVisibleChanged(true))
                model.dispatch(E.TocLoadingChanged(true))
                model.dispatch(E.TocListLoaded(null))
                scope.launch {
                    runCatching { vm.loadBook(item) }.onSuccess { (s, b, toc) ->
                        picked.value = s to b
                        model.dispatch(E.TocListLoaded(toc))
                        // The current chapter is computed from a copy of the book carrying the
                        // reader's chapterIndex and chapterTitle. The book's own stored chapter
                        // fields are not used.
                        model.dispatch(E.DurChapterIndexChanged(p.getDurChapter(book.copy(durChapterIndex = chapterIndex, durChapterTitle = chapterTitle), toc)))
                    }.onFailure { Toasters.get().toast("${item.originName}: ${it.message}") }
                    model.dispatch(E.TocLoadingChanged(false))
                }
            }
        }
    }
    AppDialog(onDismiss) {
        Surface(Modifier.appDialogSize(fullHeight = true), AppTheme.DesignTokens.dialogShape, AppTheme.colors.fillet) {
            ChangeChapterSourceScreen(
                state, actions, actions, actions, state.searchGroup, ::pickGroup, ::pickGroup, state.groups,
                { model.dispatch(E.TocVisibleChanged(false)) },
            ) { chapter, nextUrl ->
                val (source, newBook) = picked.value ?: return@ChangeChapterSourceScreen
                model.dispatch(E.TocLoadingChanged(true))
                scope.launch {
                    runCatching {
                        // An empty nextUrl is passed as null.
                        val text = WebBook.getContent(source, newBook, chapter, nextUrl.ifEmpty { null })
                        // The fetched text is processed on ioDispatcher and turned into a string
                        // for onReplaceContent. Any failure in fetching or processing toasts its
                        // message. Either way, loading is cleared afterwards.
                        withContext(ioDispatcher) { p.processContent(book, chapter, text, false).toString() }
                    }.onSuccess(onReplaceContent).onFailure { Toasters.get().toast(it.message) }
                    model.dispatch(E.TocLoadingChanged(false))
                }
            }
        }
    }
}
