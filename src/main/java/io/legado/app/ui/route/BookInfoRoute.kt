/*
 * Book info (AppRoute.BookInfo). A book whose type has the not-on-shelf bit came from a search or
 * an explore list. The boot, the result collectors and the dialogs it opens are joined here.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookSource
import io.legado.app.help.IntentData
import io.legado.app.help.book.isNotShelf
import io.legado.app.ui.book.info.BookInfoScreen
import io.legado.app.ui.book.info.BookInfoScreenActions
import io.legado.app.ui.book.info.BookInfoScreenModel
import io.legado.app.ui.book.info.BookInfoUiEvent
import io.legado.app.ui.bookshelf.localBookCoverSlot
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppOverlay
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.PlatformCapabilityProviders
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.ScreenModelStore
import io.legado.app.ui.root.asBook
import io.legado.app.ui.root.toReadRoute
import io.legado.app.ui.root.toRouteRef
import io.legado.app.utils.FlowBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * The same label goes to the scope runner and to the screen, so both show identical text for a
 * book without a group.
 */
private const val NO_GROUP = "No group"
private const val ERROR_LOAD_TOC = "Failed to load the table of contents"

/**
 * Writes the book back through the book DAO's update.
 */
internal suspend fun Book.updateBookInBookshelf() = AppDbProviders.get().bookDao.update(this)

/** A book off the shelf that gets a group goes on the shelf. */
internal suspend fun Book.updateGroupOfBook() = upsertBook(this)

/** Shows the opened book once, unless a boot already ran; then applies picked covers. */
internal suspend fun LoadBookDetails(navigator: AppNavigator, screenModel: BookInfoScreenModel, book: Book) {
    // bootStarted lets a restarted effect, on a model that already booted, skip showing the
    // navigation book over newer state.
    if (!screenModel.bootStarted) BookInfoRouteShowBook(screenModel, book)
    // Runs after the optional show, so a picked cover is applied to a model that already holds the
    // book.
    collectOverlayResults(navigator, screenModel, book)
}

internal suspend fun LoadGroupLabels(navigator: AppNavigator, screenModel: BookInfoScreenModel, book: Book, noGroupLabel: String) =
    observeGroupSelection(navigator, screenModel, book, noGroupLabel)

/** The boot (shelf state, group, word count, toc), then a refresh on every "refreshBookInfo". */
internal suspend fun LoadTocState(
    screenModel: BookInfoScreenModel,
    book: Book,
    errorLoadTocLabel: String,
    isSearchBook: Boolean,
    bookSourceState: MutableState<BookSource?>,
) = coroutineScope {
    // The refresh listener is launched first, as a child, so it listens while the boot runs.
    // coroutineScope keeps this call suspended until both finish or are cancelled.
    launch { observeRefreshBookInfo(screenModel, book, errorLoadTocLabel, isSearchBook, bookSourceState) }
    // The boot receives this coroutineScope, so anything it launches there is bound to the
    // lifetime of LoadTocState.
    bootBookInfo(screenModel, this, book, isSearchBook, "", errorLoadTocLabel, bookSourceState)
}

/**
 * Builds a BookInfoRouteCoroutines from every argument and invokes it with the receiver scope. Two
 * scopes travel here: the receiver, and scope, which is passed in separately.
 */
internal suspend fun CoroutineScope.bookInfoScopeBody(
    navigator: AppNavigator,
    screenModel: BookInfoScreenModel,
    book: Book,
    noGroupLabel: String,
    errorLoadTocLabel: String,
    isSearchBook: Boolean,
    bookSource: MutableState<BookSource?>,
    entry: RouteEntry,
    scope: CoroutineScope,
) = BookInfoRouteCoroutines(navigator, screenModel, book, noGroupLabel, errorLoadTocLabel, isSearchBook, bookSource, entry, scope)
    .invoke(this)

/**
 * Shows a book's info page. navBook is the decoded route book and the fallback whenever the model
 * has no book yet. One effect starts the long-running scope work, and the actions object turns
 * taps into pushes, overlays, bus events or model calls. The change-source dialog is drawn on top
 * while its flag is set.
 */
@Composable
fun BookInfoRoute(entry: RouteEntry, navigator: AppNavigator, screenModelStore: ScreenModelStore) {
    // Decoded once per entry. Later edits reach the screen through model.state, not through this
    // value.
    val navBook = remember(entry) { (entry.route as AppRoute.BookInfo).book.asBook() }
    // The factory is built from navBook, and the cast assumes it yields a BookInfoScreenModel.
    val model = screenModelStore.getOrCreate(entry, BookInfoScreenModelFactory(navBook)) as BookInfoScreenModel
    // Fixed from the book as it arrived. Adding it to the shelf later does not change this flag.
    val isSearchBook = remember(entry) { navBook.isNotShelf }
    val state by model.state.collectAsState()
    // Plain composition state, not model state, so an open dialog is forgotten if this composable
    // leaves composition.
    var changeSource by remember { mutableStateOf(false) }
    // Runs for as long as the model stays the same. It gets the labels, the fixed isSearchBook
    // flag, and the model's own bookSource state and scope.
    LaunchedEffect(model) {
        runBookInfoScope(navigator, model, navBook, NO_GROUP, ERROR_LOAD_TOC, isSearchBook, model.bookSource, entry, model.scope)
    }
    val actions = remember(model) {
        object : BookInfoScreenActions {
            /**
             * Read at each call, so actions created once still see the latest book rather than the
             * one current at remember time.
             */
            fun cur() = model.state.value.book ?: navBook
            fun inShelf() = model.state.value.inBookshelf
            override fun onRefresh() {
                // A refresh is broadcast on the "refreshBookInfo" bus key with the book URL,
                // instead of being called on the model.
                FlowBus.with<String>("refreshBookInfo").tryEmit(cur().bookUrl)
            }
            override fun onBack() {
                navigator.pop()
            }
            override fun onShelf() {
                model.scope.launch { model.toggleShelf() }
            }
            override fun onRead() {
                // A book not on the shelf first hands the chapters already loaded here to
                // IntentData.chapterList, so the pushed screen receives them.
                if (!inShelf()) IntentData.chapterList = model.getLoadedChapterList()
                navigator.push(cur().toReadRoute(), "reader")
            }
            override fun onChangeSource() {
                changeSource = true
            }
            override fun onChangeCover() = navigator.showOverlay(AppOverlay.Dialog("change_cover", cur().name, cur().author))
            override fun onGroup() = navigator.showOverlay(AppOverlay.Dialog("group_select", cur().group.toString()))
            override fun onEdit() = navigator.push(AppRoute.BookInfoEdit(cur().toRouteRef()), "book_info_edit")
            override fun onToc() {
                // The same hand-over as onRead, done for the toc route.
                if (!inShelf()) IntentData.chapterList = model.getLoadedChapterList()
                navigator.push(AppRoute.Toc(cur().toRouteRef()), "toc")
            }
            override fun onClearCache() = clearBookCacheAndToast(cur(), "Cache cleared")
            override fun onTop() {
                model.scope.launch { BookInfoRouteTopBook(cur()) }
            }
            override fun onToggleCanUpdate() {
                val b = cur()
                // canUpdate flips on the book object in place. It is persisted only for a shelf
                // book, but BumpBookTick is dispatched in both cases.
                b.canUpdate = !b.canUpdate
                if (inShelf()) model.scope.launch { BookInfoRouteToggleCanUpdate(b) }
                model.dispatch(BookInfoUiEvent.BumpBookTick)
            }
            override fun onEditSource() = navigator.push(AppRoute.BookSourceEdit(cur().origin), "book_source_edit")
            override fun onCopyUrl() = PlatformCapabilityProviders.get().copyToClipboard(cur().bookUrl)
            override fun onBrowser() = PlatformCapabilityProviders.get().openExternalUrl(cur().bookUrl)
        }
    }
    BookInfoScreen(state, actions, NO_GROUP, localBookCoverSlot.current)
    // The dialog stays composed while changeSource is true. Both picking a source and dismissing
    // clear the flag first.
    if (changeSource) ChangeSourceDialogHost(
        state.book ?: navBook,
        { source, newBook, toc ->
            changeSource = false
            // The source is stored synchronously, before the launched applyChangedSource swaps in
            // the new book and toc.
            model.bookSource.value = source
            model.scope.launch { applyChangedSource(model, newBook, source, ERROR_LOAD_TOC, isSearchBook, navBook, toc) }
        },
        { navigator.push(AppRoute.BookSourceEdit(it), "book_source_edit") },
        { navigator.push(AppRoute.BookSourceManage) },
        { changeSource = false },
    )
}
