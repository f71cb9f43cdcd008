/*
 * The manga reader screen: pages in a vertical (webtoon) or horizontal (one page a screen) list,
 * nine tap regions, arrow keys, auto paging, a footer, and a menu with chapter moves, a page seek
 * bar and the reader's settings.
 */
package io.legado.app.ui.book.manga

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Slider
import androidx.compose.material.SliderDefaults
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Comment
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookSource
import io.legado.app.model.chapter.ChapterLoadState
import io.legado.app.ui.book.manga.entities.BaseMangaPage
import io.legado.app.ui.book.manga.entities.MangaPage
import io.legado.app.ui.book.manga.render.MangaRenderLayer
import io.legado.app.ui.book.manga.render.MangaRenderState
import io.legado.app.ui.compose.component.AppDropdownMenu
import io.legado.app.ui.compose.component.AppTextButton
import io.legado.app.ui.compose.platform.AppBackHandler
import io.legado.app.ui.compose.platform.AppShortcut
import io.legado.app.ui.compose.platform.AppShortcutHandler
import io.legado.app.ui.compose.platform.hasActiveBackLayer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import androidx.compose.foundation.lazy.rememberLazyListState

/**
 * The order matters: indices 0 to 2 page back and the rest page forward.
 */
private val pageKeys = listOf(Key.DirectionLeft, Key.DirectionUp, Key.PageUp, Key.DirectionRight, Key.DirectionDown, Key.PageDown, Key.Spacebar)
    .map { AppShortcut(it) }

/**
 * The page list lives in MangaRenderLayer, driven by a MangaRenderState that this composable
 * refills on every composition. Taps, keys, the wheel and auto paging all move through the page
 * lambda, and the render state reports the centre item back through onCenterItemChanged.
 */
@Composable
fun MangaReaderScreenContent(
    bookName: String, chapterTitle: String, items: List<BaseMangaPage>, contentPos: Int, curFinish: Boolean,
    currentBook: Book?, currentSource: BookSource?, chapterIndex: Int, chapterSize: Int, horizontal: Boolean,
    autoPageSpeed: Int, loadState: ChapterLoadState, jumpTick: Int, batteryLevel: Int, systemTime: String,
    currentPage: Int, pageCount: Int, progressPercent: String, colorFilterConfig: MangaColorFilterConfig,
    grayEnabled: Boolean, footerConfig: MangaFooterConfig, hideTitle: Boolean, disablePageAnim: Boolean,
    gifAutoNext: Boolean, preDownloadNum: Int, hasReview: Boolean, clickRegionConfig: ClickActionConfig,
    onBack: () -> Unit, isTopRoute: () -> Boolean, onSystemBarsVisibilityChanged: (Boolean) -> Unit,
    onPreviousChapter: () -> Unit, onNextChapter: () -> Unit, onCenterItemChanged: (Int, Boolean) -> Unit,
    onSeekPage: (Int) -> Unit, onRetryLoad: () -> Unit, onRefreshChapter: () -> Unit, onShowChapterList: () -> Unit,
    onBookInfoClick: () -> Unit, onBookmark: () -> Unit, onImageLongPress: (String) -> Unit, onToggleHorizontal: () -> Unit,
    onToggleHideTitle: () -> Unit, onTogglePageAnim: () -> Unit, onToggleGifAutoNext: () -> Unit, onColorFilterClick: () -> Unit,
    onFooterConfigClick: () -> Unit, onPreDownloadClick: () -> Unit, onAutoPageSpeedClick: () -> Unit,
    onClickRegionClick: () -> Unit, onReviewClick: () -> Unit, preloadImage: (String) -> Unit,
    renderImage: @Composable (String, Modifier, Boolean, MangaColorFilterConfig, Boolean, (MangaImageState) -> Unit, Int, (Float) -> Unit) -> Unit,
) {
    val listState = rememberLazyListState()
    // Created once per list state; its items, orientation and callbacks are reassigned on each
    // composition, so they always see the current parameters.
    val render = remember { MangaRenderState(listState) }
    // a new list comes with a jump to its place, so no centre is reported before that
    if (render.items !== items) render.awaitingJump = items.isNotEmpty()
    render.items = items
    render.horizontal = horizontal
    val scope = rememberCoroutineScope()
    var menu by remember { mutableStateOf(false) }
    var autoPage by remember { mutableStateOf(false) }
    // Updated by onCenter and by jumps; long presses and the next-after-animation check read it.
    var center by remember { mutableIntStateOf(contentPos) }
    // Viewport height in pixels, reported by onVisible. Until it is known, paging moves by whole
    // items even in the vertical list.
    var viewport by remember { mutableFloatStateOf(0f) }
    // A vertical list never brings its last strip to the centre: scrolling on at its end reaches it.
    val atEnd = { if (!horizontal && !listState.canScrollForward) onCenterItemChanged(items.lastIndex, false) }
    // Every manual page move first releases the pending jump. A vertical list scrolls 85% of the
    // viewport, so part of the previous screen stays in view; a 2000 px viewport moves 1700 px.
    // Horizontal pages move by items from the first visible one.
    val page: (Int) -> Unit = { delta ->
        render.releaseJump()
        scope.launch {
            if (!horizontal && viewport > 0) {
                if (delta > 0) atEnd()
                if (disablePageAnim) listState.scrollBy(delta * viewport * 0.85f) else listState.animateScrollBy(delta * viewport * 0.85f)
            } else {
                // Example: first visible item 4 and delta -1 gives 3. The result is clamped to the
                // list, and an empty list gives 0.
                val to = (listState.firstVisibleItemIndex + delta).coerceIn(0, (items.size - 1).coerceAtLeast(0))
                if (disablePageAnim) listState.scrollToItem(to) else listState.animateScrollToItem(to)
            }
        }
    }
    // A changed jumpTick moves the centre and the list to contentPos, but not while the list is
    // empty.
    LaunchedEffect(jumpTick) { if (items.isNotEmpty()) { center = contentPos; render.jumpTo(contentPos) } }
    // The system bars are shown exactly while the menu is open.
    LaunchedEffect(menu) { onSystemBarsVisibilityChanged(menu) }
    // Lets the auto-page loop call the newest page lambda, with the current items and viewport,
    // without restarting.
    val pageNow by rememberUpdatedState(page)
    // Restarts when autoPage or the speed changes. The speed is in seconds with a minimum of 1, so
    // 0 pages every second.
    LaunchedEffect(autoPage, autoPageSpeed) {
        while (autoPage) {
            delay(autoPageSpeed.coerceAtLeast(1) * 1000L)
            pageNow(1)
        }
    }
    // Preloads the next preDownloadNum image pages after the centre. Non-image items after it are
    // skipped and do not count toward that number.
    render.onCenter = { i, reanchored ->
        center = i
        onCenterItemChanged(i, reanchored)
        items.drop(i + 1).filterIsInstance<MangaPage>().take(preDownloadNum).forEach { preloadImage(it.mImageUrl) }
    }
    render.onVisible = { _, _ -> viewport = listState.layoutInfo.let { (it.viewportEndOffset - it.viewportStartOffset).toFloat() } }
    // Splits the area into a 3×3 grid numbered row by row. A tap at (500, 100) in 1080×1920 gives
    // column 1 and row 0, so region 1. While the menu is open any tap only closes it. A region
    // with no configured action opens the menu, and codes other than 0 to 4 do nothing.
    render.onTap = { at, size ->
        val region = (at.x * 3 / size.width.coerceAtLeast(1)).toInt().coerceIn(0, 2) + 3 * (at.y * 3 / size.height.coerceAtLeast(1)).toInt().coerceIn(0, 2)
        if (menu) menu = false else when (clickRegionConfig.actions.getOrElse(region) { 0 }) {
            0 -> menu = true
            1 -> page(1)
            2 -> page(-1)
            3 -> onNextChapter()
            4 -> onPreviousChapter()
        }
    }
    // Returns true only when the centre item is an image page, whose URL is handed on.
    render.onLongPress = { (items.getOrNull(center) as? MangaPage)?.let { onImageLongPress(it.mImageUrl); true } ?: false }
    // Back closes the menu only while it is open.
    AppBackHandler(menu) { menu = false }
    // Keys page only when this screen is the top route and no back layer is active.
    AppShortcutHandler(pageKeys, enabled = { isTopRoute() && !hasActiveBackLayer() }) { page(if (pageKeys.indexOf(it) < 3) -1 else 1) }

    Box(Modifier.fillMaxSize()) {
        // Any vertical wheel scroll releases the pending jump, and scrolling down at the end of
        // the vertical list reports the last item. The handler restarts when the items or the
        // orientation change.
        val wheel = Modifier.pointerInput(items, horizontal) { awaitPointerEventScope {
            while (true) awaitPointerEvent().changes.firstOrNull { it.scrollDelta.y != 0f }?.let { render.releaseJump(); if (it.scrollDelta.y > 0) atEnd() }
        } }
        // Each page keeps its own load state and retry counter, reset when its URL changes. Until
        // a page has loaded it keeps a minimum height of 320 dp.
        MangaRenderLayer(render, wheel, pageCell = { p, pos ->
            var pageLoadState by remember(p.mImageUrl) { mutableStateOf(MangaImageState.Loading) }
            var retry by remember(p.mImageUrl) { mutableIntStateOf(0) }
            Box(
                (if (horizontal) Modifier.fillParentMaxSize() else Modifier.fillParentMaxWidth())
                    .then(if (pageLoadState == MangaImageState.Success) Modifier else Modifier.heightIn(min = 320.dp)),
                Alignment.Center,
            ) {
                // AnimationEnd leaves the page state alone and moves on only when that option is
                // on and this page is the centre one. The retry counter is passed as retryTick,
                // and progress is ignored.
                renderImage(p.mImageUrl, Modifier, horizontal, colorFilterConfig, grayEnabled, { st ->
                    if (st == MangaImageState.AnimationEnd) {
                        if (gifAutoNext && pos == center) page(1)
                    } else pageLoadState = st
                }, retry, {})
                when (pageLoadState) {
                    MangaImageState.Loading -> Text("${p.index + 1}", color = Color.Gray, fontSize = 28.sp)
                    // Bumping retry restarts this page's load in the renderer.
                    MangaImageState.Error -> AppTextButton("Retry page ${p.index + 1}", color = Color.White) { retry++ }
                    else -> Unit
                }
            }
        })
        // Drawn over the pages: a spinner while the chapter loads, or its error with a retry.
        when (loadState) {
            ChapterLoadState.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center), Color.White)
            is ChapterLoadState.Error -> Column(Modifier.align(Alignment.Center).background(Color(0xCC000000)).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(loadState.message, color = Color.White)
                AppTextButton("Retry", color = Color.White, onClick = onRetryLoad)
            }
            else -> Unit
        }
        if (!menu && !footerConfig.hidden) {
            val f = footerConfig
            // Joins only the enabled parts, two spaces apart. The page is 1-based and shown only
            // when pageCount > 0, and the battery only when its level is not negative.
            Text(
                listOfNotNull(
                    chapterTitle.takeIf { f.showChapter && !hideTitle }, "${currentPage + 1}/$pageCount".takeIf { f.showPage && pageCount > 0 },
                    progressPercent.takeIf { f.showProgress }, systemTime.takeIf { f.showTime }, "$batteryLevel%".takeIf { f.showBattery && batteryLevel >= 0 },
                ).joinToString("  "),
                Modifier.align(Alignment.BottomEnd).background(Color(0x88000000)).padding(horizontal = 8.dp, vertical = 2.dp),
                Color.White, 12.sp, maxLines = 1,
            )
        }
        if (menu) {
            val bar = Modifier.fillMaxWidth().background(Color(0xE6202124)).padding(4.dp)
            Row(bar.align(Alignment.TopCenter), verticalAlignment = Alignment.CenterVertically) {
                Btn(Icons.AutoMirrored.Filled.ArrowBack, "Back", onBack)
                Column(Modifier.weight(1f)) {
                    Text(bookName, color = Color.White, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(chapterTitle, color = Color.LightGray, fontSize = 12.sp, maxLines = 1)
                }
                Btn(Icons.Filled.Info, "Book info", onBookInfoClick)
                Btn(Icons.Filled.Bookmark, "Bookmark", onBookmark)
                Btn(Icons.Filled.Refresh, "Refresh", onRefreshChapter)
            }
            Column(bar.align(Alignment.BottomCenter)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Btn(Icons.Filled.SkipPrevious, "Previous chapter", onPreviousChapter, chapterIndex > 0)
                    // Holds the thumb where the user drags it, so it does not snap back to
                    // currentPage between updates; it is cleared when the drag ends. Each move
                    // seeks at once.
                    var seek by remember { mutableStateOf<Float?>(null) }
                    // The upper bound is clamped to at least 1 so the range is never empty.
                    // pageCount - 2 steps give one stop per page: 10 pages mean 0..9 with 8 steps,
                    // 10 positions. With one page the slider is disabled.
                    Slider(
                        seek ?: currentPage.toFloat(), { seek = it; onSeekPage(it.roundToInt()) }, Modifier.weight(1f), enabled = pageCount > 1,
                        valueRange = 0f..(pageCount - 1).coerceAtLeast(1).toFloat(), steps = (pageCount - 2).coerceAtLeast(0),
                        onValueChangeFinished = { seek = null },
                        colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = Color.White),
                    )
                    // Enabled only when a chapter follows; the previous button needs chapterIndex
                    // > 0.
                    Btn(Icons.Filled.SkipNext, "Next chapter", onNextChapter, chapterIndex + 1 < chapterSize)
                }
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly) {
                    Btn(Icons.AutoMirrored.Filled.List, "Chapters", onShowChapterList)
                    Btn(Icons.Filled.SwapHoriz, if (horizontal) "Vertical scroll" else "Horizontal pages", onToggleHorizontal)
                    // Turning auto paging on or off also closes the menu.
                    Btn(if (autoPage) Icons.Filled.Pause else Icons.Filled.PlayArrow, "Auto page", { autoPage = !autoPage; menu = false })
                    if (hasReview) Btn(Icons.Filled.Comment, "Reviews", onReviewClick)
                    Box {
                        var open by remember { mutableStateOf(false) }
                        Btn(Icons.Filled.Settings, "Settings", { open = true })
                        AppDropdownMenu(open, { open = false }) {
                            // A tick prefix marks the toggles that are on. Every item closes the
                            // menu before running its action.
                            listOf(
                                (if (hideTitle) "✓ " else "") + "Hide chapter title" to onToggleHideTitle,
                                (if (disablePageAnim) "✓ " else "") + "No page animation" to onTogglePageAnim,
                                (if (gifAutoNext) "✓ " else "") + "Next page after an animation" to onToggleGifAutoNext,
                                "Colour filter" to onColorFilterClick, "Footer" to onFooterConfigClick, "Preload pages ($preDownloadNum)" to onPreDownloadClick,
                                "Auto page every $autoPageSpeed s" to onAutoPageSpeedClick, "Tap regions" to onClickRegionClick,
                            ).forEach { (label, action) -> DropdownMenuItem({ open = false; action() }) { Text(label) } }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Btn(icon: ImageVector, label: String, onClick: () -> Unit, enabled: Boolean = true) {
    // A disabled button is drawn grey.
    IconButton(onClick, enabled = enabled) { Icon(icon, label, tint = if (enabled) Color.White else Color.Gray) }
}
