/*
 * The main window: home, bookshelf, discovery and my pages, switched by a navigation rail on a wide
 * window and a bottom bar on a narrow one. Tapping the current tab again scrolls its page to the
 * top. The bookshelf's menu reaches search, the group dialogs, shelf management, local and remote
 * books, the table-of-contents update and the bookshelf-list import.
 */
package io.legado.app.ui.route

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.BookGroup
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.BookSourcePart
import io.legado.app.data.entities.HomeSection
import io.legado.app.data.entities.PinnedExplore
import io.legado.app.data.entities.SourceUiRequest
import io.legado.app.data.entities.rule.ExploreKind
import io.legado.app.help.config.AppConfigProviders
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.toast.Toasters
import io.legado.app.ui.book.group.GroupEditHost
import io.legado.app.ui.book.group.GroupManageHost
import io.legado.app.ui.bookshelf.BookshelfAddViewModelShared
import io.legado.app.ui.bookshelf.BookshelfScreen2
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.compose.component.AppUnderlineTextField
import io.legado.app.ui.compose.component.OverflowMenu
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.main.MainBottomBar
import io.legado.app.ui.main.MainNavRail
import io.legado.app.ui.main.explore.ExploreScreen
import io.legado.app.ui.main.explore.ExploreUiActions
import io.legado.app.ui.main.explore.ExploreUiEvent
import io.legado.app.ui.main.home.HomeScreen
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.MainTab
import io.legado.app.ui.root.NavOptions
import io.legado.app.ui.root.PlatformCapabilityProviders
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.ScreenModelStore
import io.legado.app.ui.root.toReadRoute
import io.legado.app.ui.root.toRouteRef
import io.legado.app.utils.FlowBus
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.bookshelf_import
import legado.ui.generated.resources.bookshelf_import_hint
import legado.ui.generated.resources.bookshelf_layout
import legado.ui.generated.resources.cancel
import legado.ui.generated.resources.delete_source
import legado.ui.generated.resources.group_manage
import legado.ui.generated.resources.import_local
import legado.ui.generated.resources.local_book
import legado.ui.generated.resources.ok
import legado.ui.generated.resources.remote_book
import legado.ui.generated.resources.bookshelf_manage
import legado.ui.generated.resources.sure_del
import legado.ui.generated.resources.update_toc
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/** Opens the explore page of a home section. */
internal suspend fun openExploreShow(section: HomeSection, navigator: AppNavigator) {
    // The source lookup runs on ioDispatcher. If it finds nothing, the toast's result is returned
    // at once and no page is pushed.
    val source = withContext(ioDispatcher) { homeBookSource(section) }
        ?: return Toasters.get().toast("Source not found: ${section.sourceName}")
    // The pushed page gets the section's title and explore URL together with the source that was
    // found.
    navigator.push(AppRoute.ExploreShow(source, section.title, section.exploreUrl))
}

@Composable
fun MainRoute(entry: RouteEntry, navigator: AppNavigator, screenModelStore: ScreenModelStore) {
    // The model holds the selected tab and the screen models for home, bookshelf and discovery, so
    // they survive recomposition of this route.
    val model = screenModelStore.getOrCreateTyped(entry) { MainScreenModel() }
    val scope = rememberCoroutineScope()
    // This counter is bumped by configuration notifications. Anything keyed on it, such as the tag
    // list and the bookshelf's configTick, recomputes when it changes.
    val configTick = remember { mutableIntStateOf(0) }
    // Keyed on Unit, so this runs once while the route stays composed. Three collectors run side
    // by side, and the last line suspends the effect itself on the navigator's results for this
    // entry, feeding them to the explore screen model.
    LaunchedEffect(Unit) {
        launch { collectNotifyMain(configTick) }
        launch { collectBookshelfRefresh(configTick) }
        // A changed default cover bumps the same counter, so the bookshelf redraws its covers.
        launch { FlowBus.with<Any>("defaultCoverChanged").collect { configTick.intValue++ } }
        ExploreTabFilterFlow(navigator.resultsFor(entry.id)).collect(ExploreResultCollector(model.exploreScreenModel))
    }
    val prefs = PreferenceProviders.get()
    // The list changes only when configTick changes, so toggling a preference shows up after a
    // notification bumps the tick. "bookshelf" and "my" are always present. With showHome false
    // the list is ["bookshelf", "discovery", "my"].
    val tags = remember(configTick.intValue) {
        listOfNotNull("home".takeIf { prefs.getBoolean("showHome", true) }, "bookshelf",
            "discovery".takeIf { prefs.getBoolean("showDiscovery", true) }, "my")
    }
    // The tab is kept by name, so hiding or showing another tab leaves it selected, and in the model,
    // so a theme change (which composes the screen anew) leaves it too.
    var selectedTag by model.selectedTag
    // If the stored tag is not in the list, for example because its tab was hidden, the index
    // falls back to the bookshelf, which is always present. For example, stored "home" with home
    // hidden gives 0.
    val selected = tags.indexOf(selectedTag).takeIf { it >= 0 } ?: tags.indexOf("bookshelf")
    // Each item is a tab index paired with a flag, and the collector below reads only the index.
    // The extra buffer lets up to four selections wait for that collector.
    val pageSelections = remember { MutableSharedFlow<Pair<Int, Boolean>>(extraBufferCapacity = 4) }
    // Keyed on tags, so when the list changes both collectors restart and indexes are mapped
    // against the current list. getOrNull ignores an index that is out of range.
    LaunchedEffect(tags) {
        launch { FlowBus.with<MainTab>("selectMainTab").collect(MainTabSelectionCollector(tags, pageSelections)) }
        pageSelections.collect { tags.getOrNull(it.first)?.let { t -> selectedTag = t } }
    }
    // This lookup cannot fail, because selected always points into tags.
    val tag = tags[selected]
    val backStack by navigator.backStack.collectAsState()
    // True only while the main entry is the last one on the back stack. It is handed to the
    // bookshelf as isRootTop.
    val isTop = backStack.lastOrNull()?.id == entry.id
    // The bookshelf watches this counter, and each increment asks it to scroll to the top.
    var gotoTopTick by remember { mutableIntStateOf(0) }
    // These list states are created here rather than inside the pages, so a tab reselection can
    // scroll them.
    val homeList = rememberLazyListState()
    val exploreList = rememberLazyListState()
    // Reselecting a tab scrolls it to the top: the bookshelf through the tick, discovery through
    // scrollExploreToTop, and home by animating to item 0. Reselecting "my" does nothing.
    val onReselect: (String) -> Unit = { t ->
        when (t) {
            "bookshelf" -> gotoTopTick++
            "discovery" -> scope.launch { scrollExploreToTop(AppConfigProviders.get(), exploreList) }
            "home" -> scope.launch { homeList.animateScrollToItem(0) }
        }
    }
    // Each of these values drives one dialog drawn after the main layout: true or non-null shows
    // it, and its dismiss resets it.
    var groupManage by remember { mutableStateOf(false) }
    var editGroup by remember { mutableStateOf<BookGroup?>(null) }
    val showImportShelf = remember { mutableStateOf(false) }
    var kindError by remember { mutableStateOf<ExploreKind?>(null) }
    var deleting by remember { mutableStateOf<BookSourcePart?>(null) }
    val explore = model.exploreScreenModel
    // Remembered per navigator and explore model. Most actions only dispatch an event to the
    // explore model, and the rest navigate or open a dialog.
    val exploreActions = remember(navigator, explore) {
        object : ExploreUiActions {
            override fun onSearch(query: String) = explore.dispatch(ExploreUiEvent.SetSearch(query))
            override fun onGroup(group: String) = explore.dispatch(ExploreUiEvent.SetGroup(group))
            override fun onToggleExpand(item: BookSourcePart) = explore.dispatch(ExploreUiEvent.ToggleExpand(item))
            /**
             * openPinned is a suspend function, so it runs in this route's coroutine scope.
             */
            override fun onOpenPinned(pin: PinnedExplore) { scope.launch { openPinned(navigator, pin) } }
            override fun onRemovePinned(pin: PinnedExplore) = explore.dispatch(ExploreUiEvent.RemovePinned(pin))
            override fun onOpenExplore(source: BookSource, title: String, exploreUrl: String) =
                navigator.push(AppRoute.ExploreShow(source, title, exploreUrl))
            override fun onShowKindError(kind: ExploreKind) { kindError = kind }
            override fun onRunKindJs(source: BookSource, js: String) = explore.dispatch(ExploreUiEvent.RunKindJs(source, js))
            override fun onEditSource(sourceUrl: String) = navigator.push(AppRoute.BookSourceEdit(sourceUrl), "book_source_edit")
            override fun onToTop(source: BookSourcePart) = explore.dispatch(ExploreUiEvent.ToTop(source))
            /**
             * The full source is read from the database on ioDispatcher. If none is found the
             * login quietly does nothing; otherwise the request goes out on the same
             * "sourceUiRequest" bus the explore page uses.
             */
            override fun onLogin(source: BookSourcePart) {
                scope.launch {
                    val s = withContext(ioDispatcher) { AppDbProviders.get().bookSourceDao.getBookSource(source.bookSourceUrl) } ?: return@launch
                    FlowBus.with<Any>("sourceUiRequest").tryEmit(SourceUiRequest.Login(s))
                }
            }
            override fun onSearchBook(source: BookSourcePart) = navigator.push(AppRoute.Search())
            override fun onRefreshSource(source: BookSourcePart) = explore.dispatch(ExploreUiEvent.RefreshSource(source))
            /**
             * This only marks the source; the deletion is dispatched after the user confirms in
             * the dialog at the end.
             */
            override fun onDeleteSource(source: BookSourcePart) { deleting = source }
        }
    }
    // Each tab's saveable state is kept under its tag, so switching tabs and back restores it.
    val holder = rememberSaveableStateHolder()
    // Both layout branches call this lambda, and only one branch is composed at a time, so the
    // page appears once.
    val page: @Composable () -> Unit = {
        holder.SaveableStateProvider(tag) {
            // Any tag other than the three named ones, in practice "my", shows MyConfigRoute. In
            // the bookshelf, an empty page token becomes null before it goes into NavOptions.
            when (tag) {
                "home" -> HomeScreen(model.homeScreenModel, homeList, ComposableSingletonsMainRouteKt.homeCoverSlot, { book ->
                    scope.launch { navigator.push(AppRoute.BookInfo(model.homeScreenModel.bookFor(book).toRouteRef())) }
                }) { scope.launch { openHomeMore(it, navigator) } }
                "bookshelf" -> BookshelfScreen2(
                    viewModel = model.bookshelfViewModel,
                    onBookClick = { book, token -> navigator.push(book.toReadRoute(), options = NavOptions(token.ifEmpty { null })) },
                    onBookLongClick = { book, token -> navigator.push(AppRoute.BookInfo(book.toRouteRef()), options = NavOptions(token.ifEmpty { null })) },
                    onGroupLongClick = { editGroup = it },
                    actions = {
                        IconButton({ navigator.push(AppRoute.Search()) }) { Icon(Icons.Filled.Search, null, tint = AppTheme.colors.primaryText) }
                        OverflowMenu { dismiss ->
                            val item = @Composable { res: StringResource, run: () -> Unit ->
                                DropdownMenuItem({ dismiss(); run() }) { Text(stringResource(res), color = AppTheme.colors.primaryText) }
                            }
                            item(Res.string.update_toc) {
                                // All books are loaded on ioDispatcher first, then handed to upToc
                                // on the calling context.
                                scope.launch { model.bookshelfViewModel.upToc(withContext(ioDispatcher) { AppDbProviders.get().bookDao.all() }) }
                            }
                            item(Res.string.group_manage) { groupManage = true }
                            item(Res.string.bookshelf_manage) { navigator.push(AppRoute.BookshelfManage(-1L)) }
                            item(Res.string.local_book) { navigator.push(AppRoute.ImportBook) }
                            item(Res.string.remote_book) { navigator.push(AppRoute.RemoteBook) }
                            item(Res.string.bookshelf_import) { showImportShelf.value = true }
                            item(Res.string.bookshelf_layout) { PlatformCapabilityProviders.get().showBookshelfLayoutDialog() }
                        }
                    },
                    coverSlot = ComposableSingletonsMainRouteKt.bookshelfCoverSlot,
                    gotoTopTick = gotoTopTick,
                    configTick = configTick.intValue,
                    isRootTop = isTop,
                )
                "discovery" -> ExploreScreen(explore, exploreList, exploreActions)
                else -> MyConfigRoute(entry, navigator, screenModelStore)
            }
        }
    }
    // maxWidth comes from BoxWithConstraints. At or above wideScreenMinWidth the rail sits left of
    // the page; below it the page sits above the bottom bar.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Icon size defaults to 24 and label mode to 0. Both are read from preferences whenever
        // this box recomposes.
        val iconSize = prefs.getInt("navIconSize", 24)
        val labelMode = prefs.getInt("navLabelMode", 0)
        if (maxWidth >= AppTheme.DesignTokens.wideScreenMinWidth) Row(Modifier.fillMaxSize()) {
            // Tapping a tab stores its name, not its index, so the selection follows the tab when
            // the list changes.
            MainNavRail(tags, selected, { selectedTag = tags[it] }, onReselect, iconSize, labelMode)
            Box(Modifier.weight(1f).fillMaxSize()) { page() }
        } else Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f).fillMaxWidth()) { page() }
            MainBottomBar(tags, selected, { selectedTag = tags[it] }, onReselect, iconSize, 56, labelMode)
        }
    }
    // The dialogs are drawn after the layout so they appear over it. Each closes by clearing the
    // state that opened it.
    if (groupManage) GroupManageHost { groupManage = false }
    editGroup?.let { GroupEditHost(it) { editGroup = null } }
    if (showImportShelf.value) ImportShelfDialog(showImportShelf)
    // Shows the failing kind's title and URL. The OK button only closes the dialog.
    kindError?.let { k ->
        AppAlertDialog({ kindError = null }, k.title, k.url, confirmButton = AlertButton(stringResource(Res.string.ok)))
    }
    // Only the OK button dispatches DeleteSource. Either way of closing clears deleting.
    deleting?.let { part ->
        AppAlertDialog(
            { deleting = null }, stringResource(Res.string.delete_source), stringResource(Res.string.sure_del) + "\n" + part.bookSourceName,
            confirmButton = AlertButton(stringResource(Res.string.ok)) { explore.dispatch(ExploreUiEvent.DeleteSource(part)) },
            dismissButton = AlertButton(stringResource(Res.string.cancel)),
        )
    }
}

/** A bookshelf list to import: pasted JSON, a URL, or a file picked with the neutral button. */
@Composable
private fun ImportShelfDialog(show: androidx.compose.runtime.MutableState<Boolean>) {
    val scope = rememberCoroutineScope()
    var text by remember { mutableStateOf("") }
    // The target group starts at 0. The same holder is read by the OK button and handed to the
    // picker import.
    val group = remember { mutableLongStateOf(0L) }
    // OK imports only non-blank text. The neutral button sets dismissOnClick to false so the
    // dialog stays open while the picker runs, and it passes show so that path can close the
    // dialog itself.
    AppAlertDialog(
        onDismissRequest = { show.value = false },
        title = stringResource(Res.string.bookshelf_import),
        confirmButton = AlertButton(stringResource(Res.string.ok)) { if (text.isNotBlank()) BookshelfAddViewModelShared.importBookshelf(text, group.longValue) },
        dismissButton = AlertButton(stringResource(Res.string.cancel)),
        neutralButton = AlertButton(stringResource(Res.string.import_local), dismissOnClick = false) {
            scope.launch { importBookshelfFromPicker(BookshelfAddViewModelShared, show, group) }
        },
    ) {
        // The typed text is local state and is lost when the dialog leaves composition.
        AppUnderlineTextField(text, { text = it }, Modifier.fillMaxWidth(), stringResource(Res.string.bookshelf_import_hint))
    }
}
