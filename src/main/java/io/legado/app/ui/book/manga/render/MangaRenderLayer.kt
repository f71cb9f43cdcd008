/*
 * Shows manga pages in a lazy row or lazy column driven by a MangaRenderState, inside a
 * graphicsLayer that applies the state's zoom and pan, with separate pointer handlers for webtoon
 * gestures, mouse drag and taps. On every recomposition the composable writes its coroutine scope,
 * decay spec and fling behavior into the state. It also runs collectors that report the centre
 * item, scroll idle and visible range back to the state, and one that keeps a held jump as pages
 * change size. A pending scroll request in the state is applied once and then cleared. mangaItems
 * builds keyed entries from state.items, draws loading markers with ReaderLoadingCell and adds the
 * optional footer last.
 */
package io.legado.app.ui.book.manga.render

import androidx.compose.animation.splineBasedDecay
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import io.legado.app.ui.book.manga.entities.BaseMangaPage
import io.legado.app.ui.book.manga.entities.MangaPage
import io.legado.app.ui.book.manga.entities.ReaderLoading

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/** 画布背景色（黑）。 */
internal val MangaReaderBackground = Color(0xFF141414)

/**
 * 漫画渲染层：懒加载列表 + `graphicsLayer` 变换 + 手势识别。
 *
 * 每个页面单元由调用方通过 [pageCell] 提供，渲染层只管滚动、缩放/拖拽、双击、长按和点击。
 * 直接消费 [MangaRenderState]。
 *
 * [footer] 可选地作为列表末尾的附加条目渲染（与列表条目同一 item 作用域，随内容滚动）。
 */
@Composable
fun MangaRenderLayer(
    state: MangaRenderState,
    modifier: Modifier = Modifier,
    pageCell: @Composable LazyItemScope.(page: MangaPage, globalPosition: Int) -> Unit,
    footer: (@Composable LazyItemScope.() -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    // Reassigned on every recomposition, so any coroutine the state launches runs in the scope of
    // this composition.
    state.scope = scope
    // 拖拽松手后的惯性衰减
    val decay = remember(density) { splineBasedDecay<Float>(density) }
    state.decaySpec = decay
    val horizontal = state.horizontal
    // 水平翻页模式：按单页吸附
    val fling = if (horizontal) rememberSinglePageSnapFlingBehavior(state.listState)
    else ScrollableDefaults.flingBehavior()
    // The state holds the same fling instance that is passed to the lazy list below.
    state.flingBehavior = fling

    // Keyed only on state, so the four collectors restart when a different state object is
    // passed, not on ordinary recomposition.
    LaunchedEffect(state) {
        launch {
            // 按列表身份与中心下标判定：列表被替换时即使下标不变也重新上报
            var reportedItems: List<BaseMangaPage>? = null
            // Starting at -1 with no list makes the first valid centre index count as a reanchor
            // and be reported.
            var reportedCenter = -1
            // index 为 -1 表示视口中心没有条目，或该条目与当前列表不匹配，此时不上报
            snapshotFlow {
                val info = state.listState.layoutInfo
                val items = state.items
                // Offsets are along the scroll axis, so this is the horizontal centre in a
                // LazyRow. Example: viewport 0..2000 gives 1000, which falls inside an item at
                // offset 900 with size 300.
                val centerOffset = (info.viewportStartOffset + info.viewportEndOffset) / 2
                val centerItem = info.visibleItemsInfo
                    .firstOrNull { centerOffset >= it.offset && centerOffset < it.offset + it.size }
                val index = if (centerItem == null) -1
                else {
                    // The key check rejects a layout that still reflects an older list, where the
                    // same index would name a different entry.
                    val key = items.getOrNull(centerItem.index)?.listKey()
                    if (key == centerItem.key) centerItem.index else -1
                }
                items to index
            }
                .distinctUntilChanged()
                .collect { (items, index) ->
                    if (index == -1) return@collect
                    // Compares list identity. Example: after reporting index 5 for list A, index 5
                    // for a new list B calls onCenterItemChanged(5, true).
                    val reanchored = reportedItems !== items
                    if (!reanchored && index == reportedCenter) return@collect
                    reportedItems = items
                    reportedCenter = index
                    state.onCenterItemChanged(index, reanchored)
                }
        }
        launch {
            // snapshotFlow drops repeated equal values, so onScrollIdle runs at start if the list
            // is idle and then once each time scrolling stops.
            snapshotFlow { state.listState.isScrollInProgress }
                .collect { scrolling ->
                    if (!scrolling) {
                        state.onScrollIdle()
                    }
                }
        }
        // 把首/末可见项索引上抛到渲染状态
        launch {
            // Reports (-1, -1) when nothing is visible.
            snapshotFlow {
                val vis = state.listState.layoutInfo.visibleItemsInfo
                (vis.firstOrNull()?.index ?: -1) to (vis.lastOrNull()?.index ?: -1)
            }
                .distinctUntilChanged()
                .collect { (first, last) -> state.onVisibleRangeChanged(first, last) }
        }
        // 图片载入后页高变化：跳转仍保持时重新跳到该页
        launch {
            snapshotFlow { state.listState.layoutInfo.visibleItemsInfo.map { it.size } }
                .collect { state.keepJump() }
        }
    }

    // 命令式一次性跳转：滚动到 pendingScroll 指定位置，完成后清除并回调 onApplied
    val pending = state.pendingScroll
    // Keyed on the request object: a new request relaunches the effect, and the relaunch after
    // clearing to null does nothing.
    LaunchedEffect(pending) {
        if (pending != null) {
            // Clamps the target into the list. Example: 10 items and index 15 scroll to 9. An
            // empty list gives maxIndex 0.
            val maxIndex = (state.items.size - 1).coerceAtLeast(0)
            state.listState.scrollToItem(
                pending.index.coerceIn(0, maxIndex),
                pending.scrollOffset
            )
            // Both flags are reset before onApplied runs, so the callback sees no pending jump.
            state.awaitingJump = false
            state.pendingScroll = null
            pending.onApplied?.invoke()
        }
    }

    // Each pointerInput block restarts only when its keys change. The tap block also keys on
    // haptic, so its captured feedback object stays current.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MangaReaderBackground)
            .onSizeChanged { state.onContainerSize(it) }
            // Webtoon 手势
            .pointerInput(state) { webtoonGestures(state) }
            // 鼠标拖拽
            .pointerInput(state) { mangaMouseDragGestures(state) }
            // 双击 / 单击 / 长按
            .pointerInput(state, haptic) {
                detectTapGestures(
                    onDoubleTap = state::onDoubleTap,
                    onLongPress = {
                        // onLongTap 返回 true 时才给出震动反馈
                        if (state.onLongTap()) {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        }
                    },
                    onTap = { offset -> state.onSingleTap(offset) },
                )
            }
    ) {
        // 缩放/平移变换包在懒加载列表外层
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Scaling the wrapper zooms the whole list as one surface instead of each
                    // page.
                    scaleX = state.scale
                    scaleY = state.scale
                    translationX = state.transX
                    translationY = state.transY
                }
        ) {
            // Switching mode swaps LazyRow for LazyColumn on the same listState, so the scroll
            // position carries over.
            if (horizontal) {
                LazyRow(
                    state = state.listState,
                    modifier = Modifier.fillMaxSize(),
                    flingBehavior = fling,
                ) {
                    mangaItems(state, footer, pageCell)
                }
            } else {
                LazyColumn(
                    state = state.listState,
                    modifier = Modifier.fillMaxSize(),
                    flingBehavior = fling,
                ) {
                    mangaItems(state, footer, pageCell)
                }
            }
        }
    }
}

/** 渲染条目（页 + 加载标记）统一列表内容。 */
private fun LazyListScope.mangaItems(
    state: MangaRenderState,
    footer: (@Composable LazyItemScope.() -> Unit)?,
    pageCell: @Composable LazyItemScope.(MangaPage, Int) -> Unit,
) {
    // The key and contentType lambdas index into this captured list, not into whatever state.items
    // holds later.
    val items = state.items
    items(
        count = items.size,
        key = { items[it].listKey() },
        contentType = { if (items[it] is MangaPage) 1 else 0 }
    ) { index ->
        when (val item = items[index]) {
            is MangaPage -> pageCell(item, index)
            is ReaderLoading -> ReaderLoadingCell(item)
        }
    }
    // 调用方提供的尾部条目
    footer?.let { f -> item(key = "loadMoreFooter", contentType = 2) { f() } }
}

/**
 * 加载标记条目：卷标记撑满父容器高度，其余固定 96dp，
 * 在 [MangaReaderBackground] 上居中显示提示文字。
 */
@Composable
private fun LazyItemScope.ReaderLoadingCell(item: ReaderLoading) {
    // Volume markers take the parent's full height, a whole screen in a vertical list. Other
    // markers are a fixed 96dp strip.
    val spacerMod =
        if (item.isVolume()) Modifier.fillParentMaxHeight()
        else Modifier.height(96.dp)
    Box(
        modifier = Modifier
            .fillParentMaxWidth()
            .then(spacerMod)
            .background(MangaReaderBackground), contentAlignment = Alignment.Center
    ) {
        // A null message shows empty text on the marker.
        Text(
            item.mMessage ?: "",
            color = Color.White,
            fontWeight = FontWeight.Bold,
        )
    }
}
