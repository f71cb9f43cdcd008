/*
 * Hosts the reader screen for one back-stack entry. It takes a ReaderScreenModel from the store,
 * ties it to the route lifecycle and to the platform provider, and pushes the measured text-area
 * size and layout-relevant config changes into the view model's layout config. The book is opened
 * once, after the first measurement. Back, arrow, volume and custom keys act only while this entry
 * is on top of the stack and the menu is hidden. Dialogs come from one dialogEvent state: each
 * branch renders one dialog, and every exit path calls clearDialogEvent so the next event can
 * show.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.Lifecycle
import io.legado.app.constant.AppConst
import io.legado.app.data.entities.BookProgress
import io.legado.app.help.book.isNotShelf
import io.legado.app.help.config.AppConfigProviders
import io.legado.app.help.config.LocalReadConfigProviders
import io.legado.app.help.config.ReadBookConfigProviders
import io.legado.app.help.config.ReadBookConfigShared
import io.legado.app.model.ActiveReadBookRegistry
import io.legado.app.ui.about.AppLogDialog
import io.legado.app.ui.book.bookmark.BookmarkDialog
import io.legado.app.ui.book.read.CharsetDialog
import io.legado.app.ui.book.read.ContentEditDialog
import io.legado.app.ui.book.read.DownloadDialog
import io.legado.app.ui.book.read.EffectiveReplacesDialog
import io.legado.app.ui.book.read.EffectiveReplacesScreenModel
import io.legado.app.ui.book.read.EffectiveReplacesUiEvent
import io.legado.app.ui.book.read.ImageStyleDialog
import io.legado.app.ui.book.read.ReadBookEvents
import io.legado.app.ui.book.read.collect
import io.legado.app.ui.book.read.ReadConfigChange
import io.legado.app.ui.book.read.ReadMenuAction
import io.legado.app.ui.book.read.ReaderDialogEvent
import io.legado.app.ui.book.read.ReaderPlatformProviders
import io.legado.app.ui.book.read.ReaderScreen
import io.legado.app.ui.book.read.ReaderScreenModel
import io.legado.app.ui.book.read.ReaderScreenModelRegistry
import io.legado.app.ui.book.read.ReaderUiActions
import io.legado.app.ui.book.read.ReaderUiState
import io.legado.app.ui.book.read.SimulatedReadingDialog
import io.legado.app.ui.book.read.observeReviewCounts
import io.legado.app.ui.book.read.config.AutoReadActions
import io.legado.app.ui.book.read.config.AutoReadController
import io.legado.app.ui.book.read.config.AutoReadPanelDialogHost
import io.legado.app.ui.book.read.config.ChineseConverterSelectorDialog
import io.legado.app.ui.book.read.config.ReadAloudDialog
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.compose.platform.AppBackHandler
import io.legado.app.ui.compose.platform.AppShortcutHandler
import io.legado.app.ui.compose.platform.KeyRepeatPolicy
import io.legado.app.ui.compose.platform.LocalEventBusProvider
import io.legado.app.ui.compose.platform.PageTurnThrottle
import io.legado.app.ui.compose.platform.VolumeKeyPageTurnHandler
import io.legado.app.ui.compose.platform.readerDirectionalKeys
import io.legado.app.ui.compose.platform.rememberCustomPageKeys
import io.legado.app.ui.reader.ReaderDictWord
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.OnRouteLifecycle
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.RouteResultPayload
import io.legado.app.ui.root.ScreenModelStore
import io.legado.app.ui.root.asBook
import kotlinx.coroutines.launch
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.add_to_bookshelf
import legado.ui.generated.resources.cancel
import legado.ui.generated.resources.chapter_pay
import legado.ui.generated.resources.check_add_bookshelf
import legado.ui.generated.resources.cloud_progress_exceeds_current
import legado.ui.generated.resources.draw
import legado.ui.generated.resources.no
import legado.ui.generated.resources.ok
import legado.ui.generated.resources.read_aloud_pause
import legado.ui.generated.resources.restore_last_book_process
import legado.ui.generated.resources.sync_book_progress_t
import legado.ui.generated.resources.yes
import org.jetbrains.compose.resources.stringResource

// Config changes that require the page layout to be rebuilt.
internal val relayoutChanges = setOf(
    ReadConfigChange.SYSTEM_UI,
    ReadConfigChange.STYLE,
    ReadConfigChange.CHAPTER_STYLE,
    ReadConfigChange.CHAPTER_LAYOUT,
    ReadConfigChange.LOAD_CONTENT,
    ReadConfigChange.PAGE_ANIM
)

/**
 * Any route other than AppRoute.Reader makes the cast at the start throw ClassCastException, so
 * only reader entries may be routed here.
 */
@Composable
fun ReaderRoute(
    entry: RouteEntry,
    navigator: AppNavigator,
    screenModelStore: ScreenModelStore
) {
    val route = entry.route as AppRoute.Reader
    // Keyed on route, so the converted book survives recomposition and is rebuilt only when the
    // entry's route object changes.
    val book = remember(route) { route.book.asBook() }
    // Fails fast with IllegalArgumentException when no provider is registered; every
    // platform-specific action below goes through this provider.
    val provider = requireNotNull(ReaderPlatformProviders.getOrNull()) {
        "ReaderPlatformProvider must be registered before opening ReaderRoute"
    }
    // The model is cached per entry, so recomposition and returning to this entry reuse the same
    // instance and its state; the factory runs only when none exists yet. The first two
    // constructor arguments defer to the provider, and the model's navigation requests are
    // forwarded to navigator.push.
    val screenModel = screenModelStore.getOrCreateTyped<ReaderScreenModel>(entry) {
        ReaderScreenModel(
            { model -> provider.readAloudControls(navigator, model) },
            { provider.createReadBook() },
            navigate = { target, key, options -> navigator.push(target, key, options) }
        )
    }
    // The STARTED pair handles registration: when active, the provider is told first and then the
    // model joins the global registry; when inactive, the dictionary popup is dismissed, the model
    // is detached and the provider is told last, the reverse of the enter order.
    OnRouteLifecycle(
        activeState = Lifecycle.State.STARTED,
        onActive = {
            provider.onEnter(screenModel)
            ReaderScreenModelRegistry.attach(screenModel)
        },
        onInactive = {
            ReaderDictWord.dismiss()
            ReaderScreenModelRegistry.detach(screenModel)
            provider.onExit(screenModel)
        }
    )
    // The RESUMED pair drives the model's resume and pause hooks, nested inside the STARTED
    // registration above.
    OnRouteLifecycle(
        activeState = Lifecycle.State.RESUMED,
        onActive = { screenModel.onResume() },
        onInactive = {
            if (AppConst.JS_PLATFORM != "android") {
                // Only off Android is auto page turning stopped when the screen loses the resumed
                // state, and it happens before onPause; on Android this block leaves it running.
                provider.autoPageStop(screenModel)
            }
            screenModel.onPause()
        }
    )

    // density and readBookConfig are keys of the layout effect below, so a change to either
    // rebuilds the layout config.
    val density = LocalDensity.current
    val readBookConfig = LocalReadConfigProviders.current.readBookConfig
    // Null until ReaderScreen reports its first measurement; both the layout update and book
    // opening wait on it.
    var textAreaSize by remember { mutableStateOf<IntSize?>(null) }
    // Its value has no meaning beyond restarting the layout effect. Example: a STYLE change moves
    // it from 0 to 1, and the effect relaunches with the same size.
    val configVersionState = remember { mutableIntStateOf(0) }
    val configVersion by configVersionState
    LaunchedEffect(Unit) {
        // Collects for as long as this composable stays composed; changes outside relayoutChanges
        // are ignored and cause no relayout.
        ReadBookEvents.configChange.collect(ConfigChangeCollector(configVersionState))
    }
    // Relaunches when any key changes; while textAreaSize is null it does nothing, so the first
    // config is pushed only after measurement. pageAnim is read from the view model at launch and
    // is not a key, so a page animation change arrives here through PAGE_ANIM bumping
    // configVersion.
    LaunchedEffect(screenModel, textAreaSize, configVersion, density, readBookConfig) {
        textAreaSize?.let { size ->
            screenModel.viewModel.updateLayoutConfig(
                buildLayoutConfig(
                    textArea = size,
                    density = density,
                    readBookConfig = readBookConfig,
                    pageAnim = screenModel.viewModel.pageAnim
                )
            )
        }
    }
    // Saved with the entry, so coming back from a pushed route (which takes this composable out
    // of composition) does not open the book again over the result that route handed back.
    var bookInitialized by rememberSaveable { mutableStateOf(false) }
    // The book is opened only once the text area has been measured.
    LaunchedEffect(textAreaSize) {
        // Only the first non-null size triggers initBook; later sizes reach the view model only
        // through the layout effect above.
        if (textAreaSize != null && !bookInitialized) {
            bookInitialized = true
            // The route's chapterIndex and chapterPos give the starting position.
            screenModel.initBook(book, route.chapterIndex, route.chapterPos)
        }
    }
    // Remembered per screenModel so ReaderScreen gets the same state object across recompositions.
    val state = remember(screenModel) {
        ReaderUiState(
            viewModel = screenModel.viewModel,
            menuState = screenModel.menuState,
            searchMenuState = screenModel.searchMenuState,
            selection = screenModel.selection,
            batteryLevel = screenModel.batteryLevel,
            clockText = screenModel.clockText
        )
    }
    // Recreated only when navigator or screenModel changes; provider is captured from the
    // composition that built it.
    val actions = remember(navigator, screenModel) {
        object : ReaderUiActions {
            /**
             * Page taps that reach this callback open the menu.
             */
            override fun onPageClick() {
                screenModel.showMenu()
            }

            /**
             * Long presses on images and text selection are handled entirely by the provider,
             * which gets the model and the press or anchor coordinates.
             */
            override fun onImageLongPress(src: String, x: Float, y: Float) {
                provider.onImageLongPress(screenModel, src, x, y)
            }

            override fun onTextSelection(text: String, anchorX: Float, anchorY: Float) {
                provider.onTextSelected(screenModel, text, anchorX, anchorY)
            }

            override fun onDismissTextActionMenu() {
                provider.dismissTextActionMenu(screenModel)
            }

            /**
             * Maps numeric page action codes to menu and read-aloud commands. The read-aloud codes
             * do nothing when the provider returns no controls, and codes not listed, such as 8 or
             * 12, fall through with no effect.
             */
            override fun onPageAction(action: Int) {
                val menu = screenModel.menuState
                when (action) {
                    5 -> provider.readAloudControls(navigator, screenModel)?.prevParagraph()
                    6 -> provider.readAloudControls(navigator, screenModel)?.nextParagraph()
                    7 -> menu.onTopMenuAction(ReadMenuAction.ADD_BOOKMARK)
                    9 -> menu.clickReplaceRule()
                    10 -> menu.clickCatalog()
                    11 -> menu.clickSearch()
                    13 -> menu.clickReadAloud()
                }
            }
        }
    }

    // Tied to the composition, so work launched from dialog callbacks (bookmarks, content saves,
    // downloads) is cancelled if this route leaves composition.
    val scope = rememberCoroutineScope()

    // ── 键盘快捷键支持 ──
    val keyFocusRequester = remember { FocusRequester() }
    // 本页回到栈顶时重新请求焦点。
    LaunchedEffect(entry.id) {
        // backStack emits the whole stack on each change; ids are compared, and focus is requested
        // on every emission that leaves this entry on top, including the first.
        navigator.backStack.collect { stack ->
            if (stack.lastOrNull()?.id == entry.id) {
                launch { keyFocusRequester.requestFocus() }
            }
        }
    }
    // 菜单不可见时请求焦点，确保键盘事件送达。
    LaunchedEffect(screenModel) {
        // snapshotFlow emits only when visibility actually changes, so focus is requested on the
        // initial hidden state and again each time the menu closes.
        snapshotFlow { screenModel.menuState.isVisible }
            .collect { menuVisible ->
                if (!menuVisible) {
                    launch { keyFocusRequester.requestFocus() }
                }
            }
    }

    // Collected as state so isTopEntry is recomputed on stack changes; it gates the back handler
    // and the key handlers below.
    val backStack by navigator.backStack.collectAsState()
    val isTopEntry = backStack.lastOrNull()?.id == entry.id
    // Resolved here so the back handler doesn't call a @Composable outside composition.
    val readAloudPauseText = stringResource(Res.string.read_aloud_pause)
    // Collected here so the back handler reads the latest book when deciding whether to offer
    // adding it to the shelf.
    val currentBook by screenModel.viewModel.book.collectAsState()

    // Back press priority: playing read-aloud is paused with a toast and the page stays; otherwise
    // progress left by a jump is offered back; otherwise a book that is not on the shelf raises
    // AddToShelfConfirm when that alert is on; only otherwise is the entry popped, handing back the
    // book read, which a change of source may have moved to another bookUrl.
    AppBackHandler(isTopEntry) {
        val controls = provider.readAloudControls(navigator, screenModel)
        if (controls != null && controls.isPlaying) {
            controls.playPause()
            screenModel.toast(readAloudPauseText)
        } else if (screenModel.lastBookProgress != null && screenModel.confirmRestoreProcess != false) {
            // after a jump, back offers the place left (once asked, "yes" restores at once)
            if (screenModel.confirmRestoreProcess == true) screenModel.restoreLastBookProgress()
            else screenModel.postDialogEvent(ReaderDialogEvent.RestoreProcessConfirm)
        } else if (currentBook?.isNotShelf == true && AppConfigProviders.get().showAddToShelfAlert) {
            screenModel.postDialogEvent(ReaderDialogEvent.AddToShelfConfirm)
        } else {
            navigator.pop(currentBook?.let { RouteResultPayload.BookEdited(it) })
        }
    }

    // ── 快捷键实现 ──
    val pageTurnThrottle = remember { PageTurnThrottle() }
    // Chapter jumps get their own throttle, while pageTurnThrottle is shared by arrow shortcuts,
    // volume keys and custom page keys, so page turns from all three go through one instance.
    val chapterTurnThrottle = remember { PageTurnThrottle() }

    // The enable check is a lambda read when a key arrives, so it sees the current menu
    // visibility; isTopEntry is the value from this composition.
    AppShortcutHandler(readerDirectionalKeys, { isTopEntry && !screenModel.menuState.isVisible }) { shortcut ->
        screenModel.handleShortcut(shortcut, chapterTurnThrottle, pageTurnThrottle)
    }
    // forward true turns to the next page, false to the previous.
    VolumeKeyPageTurnHandler({ isTopEntry && !screenModel.menuState.isVisible }, pageTurnThrottle) { forward ->
        if (forward) screenModel.nextPage() else screenModel.prevPage()
    }
    val customPageKeys = rememberCustomPageKeys(KeyRepeatPolicy.FILTER)
    // The handler is installed only when custom keys exist; otherwise no extra shortcut handler is
    // composed.
    if (!customPageKeys.isEmpty) {
        AppShortcutHandler(customPageKeys.shortcuts, { isTopEntry && !screenModel.menuState.isVisible }) { shortcut ->
            customPageKeys.handle(shortcut, screenModel, pageTurnThrottle)
        }
    }

    // Each size report updates textAreaSize, which restarts the layout effect and, on the first
    // report, opens the book.
    ReaderScreen(
        state,
        actions,
        focusRequester = keyFocusRequester,
        onTextAreaMeasured = { textAreaSize = it }
    )

    val eventBus = LocalEventBusProvider.current
    // All long-running observers are children of one effect, so they start together and are
    // cancelled and restarted together when screenModel or eventBus changes or the route leaves
    // composition.
    LaunchedEffect(screenModel, eventBus) {
        launch { screenModel.collectEventBus(eventBus) }
        launch { screenModel.observeBatteryLevel() }
        launch { screenModel.observeClock() }
        launch { provider.observeReadAloud(screenModel) }
        launch { screenModel.observeContentChanges() }
        launch { screenModel.observeMenuState() }
        launch { provider.observeAutoPage(screenModel) }
        launch { screenModel.viewModel.observeReviewCounts() }
    }

    // Non-null while a cloud progress awaits confirmation; it drives the dialog below.
    var syncProgress by remember { mutableStateOf<BookProgress?>(null) }
    LaunchedEffect(screenModel) {
        // Each emission replaces any pending one, so only the latest progress is offered.
        ReadBookEvents.newProgressConfirm.collect { progress ->
            syncProgress = progress
        }
    }
    // Every exit clears syncProgress; dismissing and "no" both call dismissSyncProgress, and only
    // "ok" applies the progress.
    syncProgress?.let { progress ->
        AppAlertDialog(
            {
                screenModel.viewModel.dismissSyncProgress()
                syncProgress = null
            },
            stringResource(Res.string.sync_book_progress_t),
            stringResource(Res.string.cloud_progress_exceeds_current),
            AlertButton(stringResource(Res.string.ok)) {
                screenModel.viewModel.confirmSyncProgress(progress)
                syncProgress = null
            },
            AlertButton(stringResource(Res.string.no)) {
                screenModel.viewModel.dismissSyncProgress()
                syncProgress = null
            }
        )
    }

    // Results sent back to this entry by pushed routes go to the model with the composition scope,
    // so work it launches ends with this route.
    LaunchedEffect(screenModel, entry.id) {
        navigator.resultsFor(entry.id).collect { result ->
            screenModel.handleRouteResult(result, navigator, scope)
        }
    }

    // Because the event is a single state value, at most one of the dialogs below is shown at a
    // time.
    val dialogEvent by screenModel.dialogEvent.collectAsState()

    when (val event = dialogEvent) {
        is ReaderDialogEvent.RestoreProcessConfirm -> {
            // Dismissing counts as "no": the saved progress is cleared and confirmRestoreProcess
            // is set false.
            AppAlertDialog(
                {
                    screenModel.clearLastBookProgress()
                    screenModel.confirmRestoreProcess = false
                    screenModel.clearDialogEvent()
                },
                stringResource(Res.string.draw),
                stringResource(Res.string.restore_last_book_process),
                AlertButton(stringResource(Res.string.yes)) {
                    // The flag is set true before restoreLastBookProgress runs.
                    screenModel.confirmRestoreProcess = true
                    screenModel.restoreLastBookProgress()
                    screenModel.clearDialogEvent()
                },
                AlertButton(stringResource(Res.string.no)) {
                    screenModel.clearLastBookProgress()
                    screenModel.confirmRestoreProcess = false
                    screenModel.clearDialogEvent()
                }
            )
        }
        is ReaderDialogEvent.ChapterPay -> {
            // Without both a book and a chapter there is nothing to pay for, so the event is
            // cleared and no dialog is shown.
            val book = screenModel.currentBook
            val chapter = screenModel.currentChapter
            if (book != null && chapter != null) {
                AppAlertDialog(
                    { screenModel.clearDialogEvent() },
                    stringResource(Res.string.chapter_pay),
                    chapter.title,
                    AlertButton(stringResource(Res.string.ok)) {
                        screenModel.clearDialogEvent()
                        // The event is cleared before paying; the result is passed, with the book
                        // captured at render time, to onChapterPaid.
                        screenModel.payChapter { result -> screenModel.onChapterPaid(book, result) }
                    },
                    AlertButton(stringResource(Res.string.cancel)) {
                        screenModel.clearDialogEvent()
                    }
                )
            } else {
                screenModel.clearDialogEvent()
            }
        }
        is ReaderDialogEvent.AddToShelfConfirm -> {
            val book = screenModel.currentBook
            if (book == null) {
                screenModel.clearDialogEvent()
            } else {
                AppAlertDialog(
                    { screenModel.clearDialogEvent() },
                    stringResource(Res.string.add_to_bookshelf),
                    stringResource(Res.string.check_add_bookshelf, book.name),
                    AlertButton(stringResource(Res.string.ok)) {
                        // OK clears the event only in addToBookshelf's completion callback, so the
                        // dialog stays until the add finishes.
                        screenModel.viewModel.addToBookshelf {
                            screenModel.clearDialogEvent()
                        }
                    },
                    AlertButton(stringResource(Res.string.cancel)) {
                        // Cancel clears at once, removes the book and pops the route once removal
                        // completes, so declining leaves the reader.
                        screenModel.clearDialogEvent()
                        screenModel.viewModel.removeFromBookshelf {
                            navigator.pop()
                        }
                    }
                )
            }
        }
        is ReaderDialogEvent.AddBookmark -> {
            // The save is launched in the composition scope and the event is cleared right away,
            // so the dialog closes without waiting for the save.
            BookmarkDialog(
                event.bookmark,
                false,
                { edited ->
                    scope.launch { screenModel.saveBookmark(edited) }
                    screenModel.clearDialogEvent()
                },
                { screenModel.clearDialogEvent() }
            )
        }
        is ReaderDialogEvent.EditContent -> {
            val chapter = screenModel.currentChapter
            // With no current chapter the title shows empty and saveChapterContent receives null;
            // the editor always starts from an empty content string.
            ContentEditDialog(
                chapter?.title ?: "",
                "",
                { content ->
                    scope.launch { screenModel.saveChapterContent(chapter, content) }
                    screenModel.clearDialogEvent()
                },
                { screenModel.clearDialogEvent() },
                {
                    // The chapter index is read when the reload button is pressed and the chapter
                    // is reloaded with forceReload.
                    screenModel.viewModel.loadChapter(
                        screenModel.viewModel.durChapterIndex.value,
                        forceReload = true
                    )
                },
                { reset: Boolean -> screenModel.loadChapterFullText(reset) },
                clipTextSink = { text -> screenModel.copyText(text) },
                onRenameChapter = { title -> chapter?.let { screenModel.viewModel.renameChapter(it.index, title) } }
            )
        }
        is ReaderDialogEvent.Log -> {
            // Log, MoreConfig and ReadStyle hosts need only a dismiss callback that clears the
            // event.
            AppLogDialog { screenModel.clearDialogEvent() }
        }
        is ReaderDialogEvent.MoreConfig -> {
            MoreConfigDialogHost { screenModel.clearDialogEvent() }
        }
        is ReaderDialogEvent.ReadStyle -> {
            ReadStyleDialogHost { screenModel.clearDialogEvent() }
        }
        is ReaderDialogEvent.EffectiveReplaces -> {
            // Lives only while this branch is composed; the rules are read lazily from the active
            // read book's current chapter, and a missing book, chapter or rule list gives an empty
            // list.
            val replacesModel = remember {
                EffectiveReplacesScreenModel {
                    ActiveReadBookRegistry.current?.curTextChapter?.value?.effectiveReplaceRules ?: emptyList()
                }
            }
            // Init is dispatched once each time this branch enters composition.
            LaunchedEffect(Unit) {
                replacesModel.dispatch(EffectiveReplacesUiEvent.Init)
            }
            val replacesState by replacesModel.state.collectAsState()
            // Controls the nested converter selector; it starts false again whenever this branch
            // is recomposed from scratch.
            var showChineseConverter by remember { mutableStateOf(false) }
            val currentBook = screenModel.currentBook
            if (currentBook != null) {
                EffectiveReplacesDialog(
                    currentBook,
                    replacesState.items,
                    {
                        navigator.push(AppRoute.ReplaceEdit(), "replace_edit")
                        screenModel.clearDialogEvent()
                    },
                    { rule ->
                        if (replacesModel.isChineseConverter(rule)) {
                            showChineseConverter = true
                        } else {
                            navigator.push(AppRoute.ReplaceEdit(rule.id), "replace_edit")
                            screenModel.clearDialogEvent()
                        }
                    },
                    {
                        // All three navigations use the same push key.
                        navigator.push(AppRoute.ReplaceRule, "replace_edit")
                        screenModel.clearDialogEvent()
                    },
                    { screenModel.clearDialogEvent() }
                )
            }
            if (showChineseConverter) {
                // Choosing a type dispatches ChineseConverterChanged to the replaces model; the
                // selector closes only through its dismiss callback.
                ChineseConverterSelectorDialog(
                    AppConfigProviders.get().chineseConverterType,
                    { type -> replacesModel.dispatch(EffectiveReplacesUiEvent.ChineseConverterChanged(type)) },
                    { showChineseConverter = false }
                )
            }
        }
        is ReaderDialogEvent.ReadAloudConfig -> {
            ReadAloudConfigDialogHost { screenModel.clearDialogEvent() }
        }
        is ReaderDialogEvent.ReadAloud -> {
            // Controls are resolved once per provider, navigator and model and reused while the
            // dialog is open.
            val controls = remember(provider, navigator, screenModel) {
                provider.readAloudControls(navigator, screenModel)
            }
            if (controls == null) {
                // With no controls there is nothing to show, so the event is cleared from an
                // effect.
                LaunchedEffect(screenModel) { screenModel.clearDialogEvent() }
            } else {
                // Both start from the controls' current values; playing is then re-read from
                // controls.isPlaying on each aloudState emission, ignoring the emitted value,
                // while timerMinute takes the value readAloudDs emits.
                var playing by remember { mutableStateOf(controls.isPlaying) }
                var timerMinute by remember { mutableIntStateOf(controls.timerMinute) }
                LaunchedEffect(controls) {
                    ReadBookEvents.aloudState.collect {
                        playing = controls.isPlaying
                    }
                }
                LaunchedEffect(controls) {
                    ReadBookEvents.readAloudDs.collect { minute ->
                        timerMinute = minute
                    }
                }
                ReadAloudDialog(
                    playing,
                    timerMinute,
                    controls.speechRate,
                    controls.followSys,
                    { controls.playPause() },
                    { controls.stop() },
                    { controls.prevChapter() },
                    { controls.nextChapter() },
                    { controls.prevParagraph() },
                    { controls.nextParagraph() },
                    { minute -> controls.updateTimer(minute) },
                    { rate -> controls.updateSpeechRate(rate) },
                    { follow -> controls.updateFollowSys(follow) },
                    {
                        // Callbacks that leave the dialog clear the event before acting.
                        screenModel.clearDialogEvent()
                        controls.openChapterList()
                    },
                    {
                        screenModel.clearDialogEvent()
                        screenModel.showMenu()
                    },
                    {
                        screenModel.clearDialogEvent()
                        controls.toBackstage()
                    },
                    {
                        screenModel.clearDialogEvent()
                        controls.openSettings()
                    },
                    { screenModel.clearDialogEvent() }
                )
            }
        }
        is ReaderDialogEvent.AutoRead -> {
            // Read during composition, so this branch recomposes when auto paging stops.
            val autoPageActive = screenModel.menuState.autoPage
            // Close the panel once auto page turning stops.
            LaunchedEffect(autoPageActive) {
                // Also runs on entry: if auto paging is already off when the panel is requested,
                // the event is cleared at once.
                if (!autoPageActive) {
                    screenModel.clearDialogEvent()
                }
            }
            // Created anew on each recomposition; it holds no state and reads and writes the
            // shared read config directly.
            val controller = object : AutoReadController {
                override var autoReadSpeed: Int
                    get() = ReadBookConfigProviders.get().autoReadSpeed
                    set(value) {
                        // Speeds below 1 are clamped: setting 0 or -5 stores 1.
                        ReadBookConfigProviders.get().autoReadSpeed = value.coerceAtLeast(1)
                    }
            }
            val autoReadActions = object : AutoReadActions {
                // Switching panels means clearing and then posting the next event, so this lands
                // in the Toc branch and showReadStyle in the ReadStyle branch.
                override fun openChapterList() {
                    screenModel.clearDialogEvent()
                    screenModel.postDialogEvent(ReaderDialogEvent.Toc)
                }

                override fun showMenuBar() {
                    screenModel.clearDialogEvent()
                    screenModel.menuController.showMenu()
                }

                // The event is cleared first; the effect above would also clear it once autoPage
                // becomes false.
                override fun autoPageStop() {
                    screenModel.clearDialogEvent()
                    provider.autoPageStop(screenModel)
                }

                override fun showReadStyle() {
                    screenModel.clearDialogEvent()
                    screenModel.postDialogEvent(ReaderDialogEvent.ReadStyle)
                }

                // Changing the TTS speech rate leaves the panel open.
                override fun upTtsSpeechRate() {
                    provider.upTtsSpeechRate(screenModel)
                }
            }
            AutoReadPanelDialogHost(controller, autoReadActions) { screenModel.clearDialogEvent() }
        }
        is ReaderDialogEvent.Toc -> {
            // This branch and the similar ones below clear the event from an effect when there is
            // no current book, so no dialog is shown.
            val book = screenModel.currentBook
            if (book != null) {
                TocDialogHost(
                    book,
                    navigator,
                    { chapterIndex, chapterPos ->
                        screenModel.clearDialogEvent()
                        // The chosen chapter and position are opened after the dialog is closed.
                        screenModel.openChapter(chapterIndex, chapterPos)
                    },
                    { targetBook, query ->
                        screenModel.clearDialogEvent()
                        screenModel.openSearch(targetBook, query)
                    },
                    { screenModel.clearDialogEvent() }
                )
            } else {
                LaunchedEffect(screenModel) { screenModel.clearDialogEvent() }
            }
        }
        is ReaderDialogEvent.ChangeSource -> {
            val book = screenModel.currentBook
            if (book != null) {
                // Editing or managing sources pushes a route but leaves the event set, so the
                // dialog is still showing on return.
                ChangeSourceDialogHost(
                    book,
                    { source, newBook, chapters ->
                        screenModel.clearDialogEvent()
                        screenModel.changeTo(source, newBook, chapters)
                    },
                    { sourceUrl -> navigator.push(AppRoute.BookSourceEdit(sourceUrl)) },
                    { navigator.push(AppRoute.BookSourceManage) },
                    { screenModel.clearDialogEvent() }
                )
            } else {
                LaunchedEffect(screenModel) { screenModel.clearDialogEvent() }
            }
        }
        is ReaderDialogEvent.ChangeChapterSource -> {
            val book = screenModel.currentBook
            val chapter = screenModel.currentChapter
            if (book != null && chapter != null) {
                ChangeChapterSourceDialogHost(
                    book,
                    chapter.index,
                    chapter.title,
                    { content ->
                        screenModel.clearDialogEvent()
                        // The replacement is launched in the composition scope with the book and
                        // chapter captured when the dialog was shown.
                        scope.launch { screenModel.replaceChapterContent(book, chapter, content) }
                    },
                    { source, newBook, chapters ->
                        screenModel.clearDialogEvent()
                        // Switching the whole source follows the same changeTo path as the
                        // ChangeSource branch.
                        screenModel.changeTo(source, newBook, chapters)
                    },
                    { sourceUrl -> navigator.push(AppRoute.BookSourceEdit(sourceUrl)) },
                    { navigator.push(AppRoute.BookSourceManage) },
                    { screenModel.clearDialogEvent() }
                )
            } else {
                LaunchedEffect(screenModel) { screenModel.clearDialogEvent() }
            }
        }
        is ReaderDialogEvent.SimulatedReading -> {
            val book = screenModel.currentBook
            if (book != null) {
                SimulatedReadingDialog(
                    book,
                    {
                        screenModel.clearDialogEvent()
                        // Simulated reading starts in the composition scope after the dialog
                        // closes, with the book captured at render time.
                        scope.launch { screenModel.startSimulatedReading(book) }
                    },
                    { screenModel.clearDialogEvent() }
                )
            } else {
                LaunchedEffect(screenModel) { screenModel.clearDialogEvent() }
            }
        }
        is ReaderDialogEvent.ImageStyle -> {
            val book = screenModel.currentBook
            if (book != null) {
                ImageStyleDialog(
                    book,
                    { style ->
                        screenModel.clearDialogEvent()
                        // The style is applied to the captured book in the composition scope after
                        // the dialog closes.
                        scope.launch { screenModel.setImageStyle(book, style) }
                    },
                    { screenModel.clearDialogEvent() }
                )
            } else {
                LaunchedEffect(screenModel) { screenModel.clearDialogEvent() }
            }
        }
        is ReaderDialogEvent.Download -> {
            val book = screenModel.currentBook
            if (book != null) {
                DownloadDialog(
                    book,
                    { startIndex, endIndex ->
                        screenModel.clearDialogEvent()
                        // The chosen index range is handed to download in the composition scope,
                        // so the call is cancelled if the route leaves composition.
                        scope.launch { screenModel.download(book, startIndex, endIndex) }
                    },
                    { screenModel.clearDialogEvent() }
                )
            } else {
                LaunchedEffect(screenModel) { screenModel.clearDialogEvent() }
            }
        }
        is ReaderDialogEvent.SetCharset -> {
            val book = screenModel.currentBook
            if (book != null) {
                CharsetDialog(
                    book,
                    { charset ->
                        screenModel.clearDialogEvent()
                        // Unlike the launched actions above, setCharset is called directly from
                        // the click callback.
                        screenModel.setCharset(charset)
                    },
                    { screenModel.clearDialogEvent() }
                )
            } else {
                LaunchedEffect(screenModel) { screenModel.clearDialogEvent() }
            }
        }
        // No pending event means no dialog.
        null -> Unit
    }
}

/**
 * Forwards all four arguments unchanged to buildReaderLayoutConfig; the layout effect above is its
 * only caller, passing the view model's current pageAnim.
 */
private fun buildLayoutConfig(
    textArea: IntSize,
    density: Density,
    readBookConfig: ReadBookConfigShared,
    pageAnim: Int
): TextLayoutConfig = buildReaderLayoutConfig(
    textArea = textArea,
    density = density,
    readBookConfig = readBookConfig,
    pageAnim = pageAnim
)
