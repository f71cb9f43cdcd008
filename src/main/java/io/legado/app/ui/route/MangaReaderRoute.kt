/*
 * Runs the manga reader screen for one navigation entry. The entry is cast to its reader payload,
 * and the screen model comes from the store keyed by that entry. The model's UI state, battery and
 * clock flows, plus the navigator back stack, are mirrored as Compose state. Data flows one way:
 * uiState fields go down into MangaReaderScreenContent, and user actions come back as callbacks
 * that dispatch events, call screen model methods or set local flags. Every dialog's visibility is
 * remembered here rather than in the model. Each dialog is drawn after the main content and closes
 * by resetting its own state.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import io.legado.app.data.entities.BookProgress
import io.legado.app.data.entities.Bookmark
import io.legado.app.help.IntentData
import io.legado.app.ui.book.bookmark.BookmarkDialog
import io.legado.app.ui.book.manga.MangaReaderScreenContent
import io.legado.app.ui.book.manga.MangaReaderScreenModel
import io.legado.app.ui.book.manga.MangaReaderUiEvent
import io.legado.app.ui.book.manga.config.MangaColorFilterDialog
import io.legado.app.ui.book.manga.config.MangaFooterSettingDialog
import io.legado.app.ui.book.read.config.ClickActionDialog
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.dialog.NumberPickerDialog
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.PlatformCapabilityProviders
import io.legado.app.ui.root.PlatformServiceProviders
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.ScreenModelStore
import io.legado.app.ui.root.SystemBarsPolicy
import io.legado.app.ui.root.OnRouteLifecycle
import io.legado.app.ui.root.asBook
import io.legado.app.ui.root.toRouteRef
import kotlinx.coroutines.launch
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.cloud_progress_exceeds_current
import legado.ui.generated.resources.no
import legado.ui.generated.resources.ok
import legado.ui.generated.resources.pre_download
import legado.ui.generated.resources.setting_manga_auto_page_speed
import legado.ui.generated.resources.sync_book_progress_t
import org.jetbrains.compose.resources.stringResource

/**
 * 漫画阅读路由入口。
 *
 * 将 AppRoute.MangaReader 的载荷交给 MangaReaderScreenModel，UI 由 [MangaReaderScreenContent] 承载，
 * 各设置对话框的显示状态保存在本 Route 中。
 */
@Composable
internal fun MangaReaderRoute(
    entry: RouteEntry,
    navigator: AppNavigator,
    screenModelStore: ScreenModelStore,
) {
    // The cast requires this composable to be used only for AppRoute.MangaReader entries; any
    // other route type throws ClassCastException here.
    val route = entry.route as AppRoute.MangaReader
    // Converted once per route value, so recompositions reuse the same Book and the LaunchedEffect
    // keyed on it does not restart needlessly.
    val book = remember(route) { route.book.asBook() }
    // The model is obtained through the store by entry instead of being built here, so later
    // recompositions of this entry ask the store again rather than creating a fresh model each
    // time.
    val screenModel = screenModelStore.getOrCreateTyped<MangaReaderScreenModel>(entry)
    val uiState by screenModel.state.collectAsState()
    val batteryLevel by screenModel.batteryLevel.collectAsState()
    val systemTime by screenModel.systemTime.collectAsState()
    // Collected so the isTopRoute lambda passed below reads the current stack whenever it is
    // invoked.
    val backStack by navigator.backStack.collectAsState()

    val scope = rememberCoroutineScope()
    // Keyed on book, so loading starts on first composition and starts again only for a different
    // book; the coroutine is cancelled when this route leaves composition.
    LaunchedEffect(book) {
        dispatchMangaReaderInit(screenModel, book, route)
    }
    // Keyed on Unit, so route observation starts once per time this route enters composition and
    // is never restarted by recomposition.
    LaunchedEffect(Unit) {
        collectMangaReaderResults(navigator, entry, screenModel)
    }

    // onEnter and onLeave are tied to the RESUMED state, so the model is notified on crossing into
    // and out of resumed, not on every recomposition.
    OnRouteLifecycle(
        activeState = Lifecycle.State.RESUMED,
        onActive = { screenModel.onEnter() },
        onInactive = { screenModel.onLeave() },
    )

    // 云端进度同步确认弹窗
    val syncProgress = remember { mutableStateOf<BookProgress?>(null) }
    // The collector writes into syncProgress; any non-null value it stores makes the confirm
    // dialog below appear.
    LaunchedEffect(screenModel) {
        collectProgressConfirm(syncProgress)
    }
    // Both buttons and outside dismissal set syncProgress back to null, which removes the dialog.
    // Confirm passes the captured progress to the model, while dismissal tells the model the offer
    // was declined.
    syncProgress.value?.let { progress ->
        val dismissSync = {
            screenModel.dismissSyncProgress()
            syncProgress.value = null
        }
        AppAlertDialog(
            onDismissRequest = dismissSync,
            title = stringResource(Res.string.sync_book_progress_t),
            text = stringResource(Res.string.cloud_progress_exceeds_current),
            confirm = AlertButton(
                text = stringResource(Res.string.ok),
                onClick = {
                    screenModel.confirmSyncProgress(progress)
                    syncProgress.value = null
                },
            ),
            dismiss = AlertButton(
                text = stringResource(Res.string.no),
                onClick = dismissSync,
            ),
        )
    }

    // A null editingBookmark means no bookmark dialog is shown; a built bookmark opens it.
    var showTocDialog by remember { mutableStateOf(false) }
    var editingBookmark by remember { mutableStateOf<Bookmark?>(null) }
    // 菜单对话框状态
    var showColorFilterDialog by remember { mutableStateOf(false) }
    var showFooterConfigDialog by remember { mutableStateOf(false) }
    var showPreDownloadDialog by remember { mutableStateOf(false) }
    var showAutoPageSpeedDialog by remember { mutableStateOf(false) }
    var showClickRegionDialog by remember { mutableStateOf(false) }

    // isTopRoute compares the last back stack entry id with this entry's id, so it is false while
    // another route sits on top and also when the stack is empty. onShowChapterList fills
    // IntentData.chapterList before raising the flag, so the data is set before the TOC dialog is
    // composed. Book info and the TOC prefer the model's currentBook and fall back to the route's
    // book while it is null. renderImage draws nothing while platformRenderer is null.
    MangaReaderScreenContent(
        bookName = uiState.bookName,
        chapterTitle = uiState.chapterTitle,
        items = uiState.items,
        contentPos = uiState.contentPos,
        curFinish = uiState.curFinish,
        currentBook = screenModel.currentBook,
        currentSource = screenModel.currentSource,
        chapterIndex = uiState.curChapterIndex,
        chapterSize = uiState.chapterSize,
        horizontal = uiState.horizontal,
        autoPageSpeed = uiState.autoPageSpeed,
        loadState = uiState.loadState,
        jumpTick = uiState.jumpTick,
        batteryLevel = batteryLevel,
        systemTime = systemTime,
        currentPage = uiState.currentPage,
        pageCount = uiState.pageCount,
        progressPercent = uiState.progressPercent,
        colorFilterConfig = uiState.colorFilterConfig,
        grayEnabled = uiState.grayEnabled,
        footerConfig = uiState.footerConfig,
        hideTitle = uiState.hideMangaTitle,
        disablePageAnim = uiState.disablePageAnim,
        gifAutoNext = uiState.gifAutoNext,
        preDownloadNum = uiState.preDownloadNum,
        hasReview = uiState.hasReview,
        clickRegionConfig = uiState.clickActionConfig,
        onBack = { navigator.pop() },
        isTopRoute = { backStack.lastOrNull()?.id == entry.id },
        onSystemBarsVisibilityChanged = { visible ->
            PlatformServiceProviders.get().window.setSystemBars(
                if (visible) SystemBarsPolicy.Default else SystemBarsPolicy.Hidden,
            )
        },
        onPreviousChapter = { screenModel.dispatch(MangaReaderUiEvent.PrevChapter) },
        onNextChapter = { screenModel.dispatch(MangaReaderUiEvent.NextChapter) },
        onCenterItemChanged = { item, reanchored ->
            screenModel.onCenterItemChanged(item, reanchored)
        },
        onSeekPage = { screenModel.seekToPage(it) },
        onRetryLoad = { screenModel.dispatch(MangaReaderUiEvent.Retry) },
        onRefreshChapter = { screenModel.dispatch(MangaReaderUiEvent.Refresh) },
        onShowChapterList = {
            IntentData.chapterList = screenModel.chapterList
            showTocDialog = true
        },
        onBookInfoClick = {
            val currentBook = screenModel.currentBook ?: book
            navigator.push(AppRoute.BookInfo(currentBook.toRouteRef()), "book_info")
        },
        onBookmark = {
            screenModel.buildBookmark()?.let { editingBookmark = it }
        },
        onImageLongPress = { url -> scope.launch { saveMangaImage(screenModel, url) } },
        onToggleHorizontal = { screenModel.toggleHorizontal() },
        onToggleHideTitle = { screenModel.toggleHideTitle() },
        onTogglePageAnim = { screenModel.toggleDisablePageAnim() },
        onToggleGifAutoNext = { screenModel.toggleGifAutoNext() },
        onColorFilterClick = { showColorFilterDialog = true },
        onFooterConfigClick = { showFooterConfigDialog = true },
        onPreDownloadClick = { showPreDownloadDialog = true },
        onAutoPageSpeedClick = { showAutoPageSpeedDialog = true },
        onClickRegionClick = { showClickRegionDialog = true },
        onReviewClick = {
            val chapter = screenModel.currentChapter
            PlatformCapabilityProviders.get()
                .showReviewListDialog(book, chapter, 0)
        },
        // 由平台渲染器绘制图片；没有渲染器时不绘制
        preloadImage = screenModel.preloadImage,
        renderImage = { url, modifier, horizontal, colorFilterConfig, grayEnabled, onLoadState, retryTick, onProgress ->
            screenModel.platformRenderer?.let { renderer ->
                renderer.Image(
                    url = url,
                    modifier = modifier,
                    horizontal = horizontal,
                    currentBook = screenModel.currentBook,
                    source = screenModel.currentSource,
                    colorFilterConfig = colorFilterConfig,
                    grayEnabled = grayEnabled,
                    onLoadState = onLoadState,
                    retryTick = retryTick,
                    onProgress = onProgress,
                )
            }
        },
    )

    // The bookmark is built by the model, so this dialog only edits and persists it; the flag is
    // cleared right after the save is launched, without waiting for the save to finish.
    editingBookmark?.let { bookmark ->
        BookmarkDialog(
            bookmark,
            false,
            onConfirm = { updated ->
                scope.launch {
                    // Runs in the composition-bound scope, so a save still in progress is
                    // cancelled if this route leaves composition.
                    BookmarkSaver(updated).save()
                }
                editingBookmark = null
            },
            onDismiss = { editingBookmark = null },
        )
    }

    // 菜单对话框：颜色滤镜 / 页脚配置 / 预下载章节数 / 自动阅读速度 / 点击区域。
    if (showColorFilterDialog) {
        // Each change is pushed to the model immediately, and the dialog reads its values back
        // from uiState, so the reader updates while the dialog is still open.
        MangaColorFilterDialog(
            config = uiState.colorFilterConfig,
            grayEnabled = uiState.grayEnabled,
            onColorFilterChanged = { screenModel.updateColorFilter(it) },
            onGrayChanged = { screenModel.updateGray(it) },
            onDismiss = { showColorFilterDialog = false },
        )
    }
    // Like the color filter dialog, edits go straight to the model; only onDismiss hides it.
    if (showFooterConfigDialog) {
        MangaFooterSettingDialog(
            config = uiState.footerConfig,
            onFooterConfigChanged = { screenModel.updateFooterConfig(it) },
            onDismiss = { showFooterConfigDialog = false },
        )
    }
    // The range starts at 0, so preloading can be turned off entirely; confirming both stores the
    // value and closes the picker.
    if (showPreDownloadDialog) {
        NumberPickerDialog(
            title = stringResource(Res.string.pre_download),
            value = uiState.preDownloadNum,
            range = 0..9999,
            onConfirm = {
                screenModel.setPreDownloadNum(it)
                showPreDownloadDialog = false
            },
            onDismiss = { showPreDownloadDialog = false },
        )
    }
    // The range starts at 1, so this picker can never set an auto page speed of 0.
    if (showAutoPageSpeedDialog) {
        NumberPickerDialog(
            title = stringResource(Res.string.setting_manga_auto_page_speed),
            value = uiState.autoPageSpeed,
            range = 1..9999,
            onConfirm = {
                screenModel.setAutoPageSpeed(it)
                showAutoPageSpeedDialog = false
            },
            onDismiss = { showAutoPageSpeedDialog = false },
        )
    }
    // onSave only hands the config to the model; the dialog stays visible until onDismiss clears
    // the flag.
    if (showClickRegionDialog) {
        ClickActionDialog(
            config = uiState.clickActionConfig,
            onSave = { screenModel.updateClickActionConfig(it) },
            onDismiss = { showClickRegionDialog = false },
        )
    }

    // 目录对话框
    if (showTocDialog) {
        // Read at composition time, so the dialog shows the model's loaded book once it exists and
        // the route's book before then.
        val currentBook = screenModel.currentBook ?: book
        // Picking a chapter hides the dialog first and then dispatches OpenChapter with the chosen
        // index and content position.
        TocDialogHost(
            book = currentBook,
            navigator = navigator,
            onOpenChapter = { index, contentPos ->
                showTocDialog = false
                screenModel.dispatch(MangaReaderUiEvent.OpenChapter(index, contentPos))
            },
            onDismiss = { showTocDialog = false },
        )
    }
}
