/*
 * Shows the audio player for one back-stack entry. It builds the route's book, gets a screen model
 * that the store keeps per entry, and passes that model's state and a set of callbacks to the
 * platform provider's Content, which draws the player. Media keys, navigation results (peek, cover
 * pick) and going to the background feed events back into the screen model or into the shared
 * AudioPlayShared player. Local flags decide which dialog or side panel is open, and on wide
 * windows the table of contents and reviews open in a side panel instead of a dialog. Leaving
 * always goes through handleExit, so an open panel closes first and a book that is not on the
 * shelf can be offered for adding.
 */
package io.legado.app.ui.route

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import io.legado.app.data.entities.Bookmark
import io.legado.app.help.IntentData
import io.legado.app.help.book.isAudio
import io.legado.app.help.book.isLocal
import io.legado.app.help.config.AppConfigProviders
import io.legado.app.help.coroutine.IoDispatcher
import io.legado.app.help.showSourceLogin
import io.legado.app.model.AudioPlayShared
import io.legado.app.ui.about.AppLogDialog
import io.legado.app.ui.book.audio.AudioPlayOverflowActions
import io.legado.app.ui.book.audio.AudioPlayPlatformProviders
import io.legado.app.ui.book.audio.AudioPlayScreenModel
import io.legado.app.ui.book.audio.AudioPlaySidePanelKind
import io.legado.app.ui.book.audio.AudioPlayUiEvent
import io.legado.app.ui.book.bookmark.BookmarkDialog
import io.legado.app.ui.book.toc.TocContent
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.compose.platform.AppShortcut
import io.legado.app.ui.compose.platform.AppShortcutHandler
import io.legado.app.ui.compose.platform.MediaKeyLongPressState
import io.legado.app.ui.compose.platform.hasActiveBackLayer
import io.legado.app.ui.compose.platform.mediaPlaybackKeys
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppOverlay
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.LocalSharedCoverBinding
import io.legado.app.ui.root.OnRouteLifecycle
import io.legado.app.ui.root.PlatformCapabilityProviders
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.RouteResult
import io.legado.app.ui.root.ScreenModelStore
import io.legado.app.ui.root.asBook
import io.legado.app.ui.root.rememberSharedCoverDestinationBinding
import io.legado.app.utils.toDurationTime
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.add_to_bookshelf
import legado.ui.generated.resources.check_add_bookshelf
import legado.ui.generated.resources.no
import legado.ui.generated.resources.yes
import org.jetbrains.compose.resources.stringResource
import kotlinx.coroutines.launch

@Composable
fun AudioPlayRoute(
    entry: RouteEntry,
    navigator: AppNavigator,
    screenModelStore: ScreenModelStore,
) {
    // The unchecked cast means this composable works only for AudioPlay entries; any other route
    // type throws ClassCastException.
    val route = entry.route as AppRoute.AudioPlay
    // The book is converted once per route value, so recompositions reuse the same Book and the
    // Init effect keyed on it does not restart.
    val initialBook = remember(route) { route.book.asBook() }
    // The model is keyed on the entry, so it and its playback state survive recomposition for as
    // long as the store keeps this entry.
    val screenModel = screenModelStore.getOrCreateTyped(entry) { AudioPlayScreenModel() }
    val state by screenModel.state.collectAsState()
    // This can be null. The check comes after the key handler and effects below, so those are set
    // up even when only the fallback text is shown.
    val platformProvider = AudioPlayPlatformProviders.getOrNull()
    val scope = rememberCoroutineScope()
    val backStack by navigator.backStack.collectAsState()
    // Shortcuts are handled only while this entry is the top of the back stack, so a player
    // covered by another route ignores keys.
    val isTopEntry = backStack.lastOrNull()?.id == entry.id
    val keyLongPress = remember { MediaKeyLongPressState() }
    // Holds the speed that was in effect before a long press of the right key, so the end of the
    // press can restore it.
    var prePressSpeed by remember { mutableStateOf(1f) }
    val longPressTimeoutMs = LocalViewConfiguration.current.longPressTimeoutMillis

    AppShortcutHandler(
        keys = mediaPlaybackKeys,
        canHandle = { isTopEntry && !hasActiveBackLayer() },
        onRelease = { shortcut: AppShortcut ->
            if (shortcut.key == Key.DirectionRight) {
                // A short click seeks forward 10 000 ms, capped at the duration, so progress 95
                // 000 of 100 000 goes to 100 000. The end of a long click restores prePressSpeed.
                keyLongPress.onRelease(
                    onShortClick = {
                        val s = screenModel.state.value
                        screenModel.dispatch(AudioPlayUiEvent.Seek((s.progressMs + 10_000).coerceAtMost(s.durationMs)))
                    },
                    onLongClickEnd = { screenModel.dispatch(AudioPlayUiEvent.SetSpeed(prePressSpeed)) },
                )
            }
        },
        onPress = { shortcut: AppShortcut ->
            when (shortcut.key) {
                Key.Spacebar -> screenModel.dispatch(AudioPlayUiEvent.TogglePlay)
                // Seeks back 10 000 ms with a floor of zero, so progress 4 000 goes to 0.
                Key.DirectionLeft -> screenModel.dispatch(AudioPlayUiEvent.Seek((state.progressMs - 10_000).coerceAtLeast(0)))
                // Holding the key plays at double speed until it is released
                Key.DirectionRight -> keyLongPress.onPress(scope, longPressTimeoutMs) {
                    // The speed is read from the flow's current value rather than the composed
                    // state, so it is the latest one. For example, 1.5 becomes 3.0 while the key
                    // is held.
                    prePressSpeed = screenModel.state.value.speed
                    screenModel.dispatch(AudioPlayUiEvent.SetSpeed(prePressSpeed * 2f))
                }
                Key.DirectionUp -> if (state.prevEnabled) screenModel.dispatch(AudioPlayUiEvent.Prev)
                Key.DirectionDown -> if (state.nextEnabled) screenModel.dispatch(AudioPlayUiEvent.Next)
            }
        },
    )

    // Starts the model with the book and the chapter index and position from the route. It runs
    // again only if initialBook changes.
    LaunchedEffect(initialBook) {
        screenModel.dispatch(AudioPlayUiEvent.Init(initialBook, route.chapterIndex, route.chapterPos))
    }

    // Saves reading progress through the shared player whenever the route goes to the background.
    OnRouteLifecycle(onBackground = { AudioPlayShared.saveRead() })

    // Collects results for this entry for the composable's lifetime. Peek start and end toggle the
    // model's peeked flag, a cover pick forwards the chosen path, and other results are ignored.
    LaunchedEffect(Unit) {
        navigator.resultsFor(entry.id).collect { result ->
            when (result) {
                RouteResult.StartPeek -> screenModel.setPeeked(true)
                RouteResult.EndPeek -> screenModel.setPeeked(false)
                is RouteResult.CoverPick -> screenModel.dispatch(AudioPlayUiEvent.CoverChosen(result.path))
                else -> Unit
            }
        }
    }

    // Without a provider only this message is drawn, and none of the dialogs or panels below
    // exist.
    if (platformProvider == null) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Text("Audio platform is unavailable", color = Color.White)
        }
        return
    }

    // ── Local state ──
    var showLogDialog by remember { mutableStateOf(false) }
    // Holds the draft bookmark and is non-null only while the bookmark dialog is open.
    var editBookmark by remember { mutableStateOf<Bookmark?>(null) }
    var showChangeSourceDialog by remember { mutableStateOf(false) }
    var showTocDialog by remember { mutableStateOf(false) }
    var showAddToShelfDialog by remember { mutableStateOf(false) }

    // ── Wide screen layout config (dp) ──
    val windowInfo = LocalWindowInfo.current
    val density = LocalDensity.current
    // The panel is 35% of the window width, capped at sidePanelMaxWidth, when the window is at
    // least wideScreenMinWidth wide; otherwise it is 0 dp, which means no side panel. For example,
    // a 1000 dp window gives 350 dp unless the cap is lower.
    val sidePanelWidth by remember(windowInfo, density) {
        derivedStateOf {
            with(density) {
                val windowWidth = windowInfo.containerSize.width.toDp()
                if (windowWidth >= AppTheme.DesignTokens.wideScreenMinWidth) {
                    (windowWidth * 0.35f).coerceAtMost(AppTheme.DesignTokens.sidePanelMaxWidth)
                } else {
                    0.dp
                }
            }
        }
    }
    // Names the side panel that is open, or null when none is.
    var panelKind by remember { mutableStateOf<AudioPlaySidePanelKind?>(null) }

    // When the window narrows so that no panel width remains, the open panel is cleared so it does
    // not come back later unasked.
    LaunchedEffect(sidePanelWidth) {
        if (sidePanelWidth <= 0.dp) panelKind = null
    }

    // ── Back handling ──
    val handleExit: () -> Unit = {
        when {
            // The order matters: an open panel is closed first, a shelved book pops straight away,
            // and with the shelf alert turned off popOrAddToShelf runs on the IO dispatcher
            // without asking. Only in the last case is the dialog shown.
            panelKind != null -> panelKind = null
            state.inShelf -> navigator.pop()
            !AppConfigProviders.get().showAddToShelfAlert -> {
                scope.launch(IoDispatcher) { navigator.popOrAddToShelf() }
            }
            else -> showAddToShelfDialog = true
        }
    }

    // ── Overflow menu actions ──
    val source = AudioPlayShared.bookSource
    // The lambdas, in order, log in to the source, copy the current play URL, show source
    // variables, show book variables, edit the source, add a bookmark and show the log. The last
    // argument tells whether the source has login.
    val overflowActions = AudioPlayOverflowActions(
        {
            source?.let {
                scope.launch { showSourceLogin(it.bookSourceUrl, it, AudioPlayShared.book, AudioPlayShared.durChapter) }
            }
        },
        {
            val url = AudioPlayShared.durPlayUrl
            // Nothing is copied while no play URL is known.
            if (url.isNotEmpty()) {
                PlatformCapabilityProviders.get().copyToClipboard(url)
            }
        },
        { source?.let { PlatformCapabilityProviders.get().showBookSourceVariableDialog(it) } },
        { AudioPlayShared.book?.let { b -> PlatformCapabilityProviders.get().showBookVariableDialog(b) } },
        {
            source?.bookSourceUrl?.let { url ->
                navigator.push(AppRoute.BookSourceEdit(url), "book_source_edit")
            }
        },
        {
            val b = AudioPlayShared.book
            if (b != null) {
                val chapter = AudioPlayShared.durChapter
                val pos = AudioPlayShared.durChapterPos
                val total = state.durationMs
                // The bookmark stores the current chapter index and position. The chapter name
                // falls back to the book's durChapterTitle and then to an empty string. Its text
                // is the position followed by the total duration, or a fixed placeholder when the
                // duration is 0 or less.
                editBookmark = Bookmark(bookName = b.name, bookAuthor = b.author).apply {
                    chapterIndex = AudioPlayShared.durChapterIndex
                    chapterPos = pos
                    chapterName = chapter?.title ?: b.durChapterTitle ?: ""
                    bookText = pos.toDurationTime() + " / " + (if (total > 0) total.toDurationTime() else "未知")
                }
            }
        },
        { showLogDialog = true },
        source?.hasLogin() ?: false,
    )

    // ── Shared cover binding for the player cover and the photo overlay ──
    val coverBinding = rememberSharedCoverDestinationBinding(entry.id.value, entry.sharedToken)

    // Everything the platform content draws can read coverBinding, and the photo overlay below
    // gets the same binding's photoToken.
    CompositionLocalProvider(LocalSharedCoverBinding provides coverBinding) {
        // Content takes positional arguments, so the order of the callbacks below must match the
        // provider's parameter order.
        platformProvider.Content(
            state,
            handleExit,
            { showChangeSourceDialog = true },
            // Open the chapter list, loading it first when it is still empty
            {
                // IntentData.chapterList is set before opening, so the TOC view can read the
                // current list. It opens as a side panel on wide layouts and as a dialog
                // otherwise.
                val openToc: () -> Unit = {
                    IntentData.chapterList = AudioPlayShared.chapterList
                    if (sidePanelWidth > 0.dp) {
                        panelKind = AudioPlaySidePanelKind.TOC
                    } else {
                        showTocDialog = true
                    }
                }
                // A missing or empty list is loaded first in a coroutine and the TOC is opened
                // only afterwards, so it never opens on an empty list from this path.
                if (AudioPlayShared.chapterList.isNullOrEmpty()) {
                    scope.launch {
                        screenModel.loadChapterList(initialBook)
                        openToc()
                    }
                } else {
                    openToc()
                }
            },
            { sourceUrl -> navigator.push(AppRoute.BookSourceEdit(sourceUrl), "book_source_edit") },
            // Open the reviews of the current chapter
            {
                val chapter = AudioPlayShared.durChapter
                // Nothing opens without a current chapter. The review list always starts at 0.
                if (chapter != null) {
                    if (sidePanelWidth > 0.dp) {
                        panelKind = AudioPlaySidePanelKind.REVIEW
                    } else {
                        PlatformCapabilityProviders.get().showReviewListDialog(initialBook, chapter, 0)
                    }
                }
            },
            overflowActions,
            screenModel::dispatch,
            sidePanelWidth,
            panelKind != null,
            panelKind,
            { kind ->
                when (kind) {
                    AudioPlaySidePanelKind.TOC -> {
                        TocContent(
                            book = AudioPlayShared.book ?: initialBook,
                            onSearch = null,
                            onBack = { panelKind = null },
                            onChapter = { index, _ ->
                                if (index in 0 until AudioPlayShared.simulatedChapterSize) {
                                    panelKind = null
                                    AudioPlayShared.skipTo(index, 0)
                                }
                            },
                        )
                    }
                    AudioPlaySidePanelKind.REVIEW -> {
                        val currentChapter = AudioPlayShared.durChapter
                        if (currentChapter != null) {
                            ReviewListContent(
                                initialBook,
                                currentChapter,
                                0,
                                onDismiss = { panelKind = null },
                            )
                        }
                    }
                }
            },
            { if (panelKind != null) panelKind = null },
            // Show the cover in the photo overlay
            {
                // A null or blank cover opens nothing. The source origin is passed only for
                // non-local books whose origin is not blank.
                val cover = state.coverUrl
                if (!cover.isNullOrBlank()) {
                    val playBook = AudioPlayShared.book ?: initialBook
                    val origin = playBook.origin
                    navigator.showOverlay(
                        AppOverlay.Dialog(
                            "photo",
                            cover,
                            sourceOrigin = origin.takeIf { !playBook.isLocal && it.isNotBlank() },
                            photoToken = coverBinding.photoToken,
                        )
                    )
                }
            },
        )
    }

    // ── Dialogs ──
    if (showLogDialog) {
        AppLogDialog(
            onDismiss = { showLogDialog = false },
        )
    }
    // Saving launches the write in a coroutine and closes the dialog at once, without waiting for
    // the save to finish.
    editBookmark?.let { bookmark ->
        BookmarkDialog(
            bookmark,
            false,
            onConfirm = { updated ->
                scope.launch { AudioPlayShared.saveBookmark(updated) }
                editBookmark = null
            },
            onDismiss = { editBookmark = null },
        )
    }
    // Both answers run their navigator call on the IO dispatcher. An empty name is used when no
    // book is loaded.
    if (showAddToShelfDialog) {
        val bookName = AudioPlayShared.book?.name ?: ""
        AppAlertDialog(
            onDismissRequest = { showAddToShelfDialog = false },
            title = stringResource(Res.string.add_to_bookshelf),
            text = stringResource(Res.string.check_add_bookshelf, bookName),
            confirmButton = AlertButton(stringResource(Res.string.yes)) { scope.launch(IoDispatcher) { navigator.confirmAddToShelf() } },
            dismissButton = AlertButton(stringResource(Res.string.no)) { scope.launch(IoDispatcher) { navigator.skipAddToShelf() } },
        )
    }
    if (showTocDialog) {
        val dialogBook = AudioPlayShared.book ?: initialBook
        TocDialogHost(
            book = dialogBook,
            navigator = navigator,
            onChapterSelected = { index, pos ->
                showTocDialog = false
                if (index != AudioPlayShared.durChapterIndex) {
                    // Picking a different chapter skips to it at the given position.
                    AudioPlayShared.skipTo(index, pos)
                } else {
                    // In the same chapter, a positive position that differs from the current one
                    // adjusts progress, and position 0 restarts the chapter. Picking index 3 at
                    // 5000 while already at 3 and 5000 does nothing.
                    if (pos > 0 && pos != AudioPlayShared.durChapterPos) {
                        AudioPlayShared.adjustProgress(pos)
                    } else if (pos == 0) {
                        AudioPlayShared.skipTo(index)
                    }
                }
            },
            onDismiss = { showTocDialog = false },
        )
    }
    if (showChangeSourceDialog) {
        val currentBook = AudioPlayShared.book ?: initialBook
        ChangeSourceDialogHost(
            book = currentBook,
            onPick = { source, newBook, chapterList ->
                showChangeSourceDialog = false
                if (!newBook.isAudio) {
                    scope.launch { changeAudioBookSource(navigator, newBook, chapterList) }
                } else {
                    scope.launch { ChangeSourceTask(source, chapterList, newBook, screenModel).run() }
                }
            },
            onSourceEdit = { origin -> navigator.push(AppRoute.BookSourceEdit(origin), "book_source_edit") },
            onSourceManage = { navigator.push(AppRoute.BookSourceManage) },
            onDismiss = { showChangeSourceDialog = false },
        )
    }
}
