/*
 * Renders the reading screen as one focusable Box. It collects the battery and clock flows from
 * the state and remembers a text measurer, which it provides to the page view through a
 * CompositionLocal. It adapts ReaderUiActions callbacks to the lambda shapes that
 * ReadViewComposable expects, then declares the menu and search overlays after the page view so
 * they draw above it. The optional focusRequester is applied before focusable, so a caller can
 * move key focus to this Box.
 */
package io.legado.app.ui.book.read

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import io.legado.app.ui.book.read.page.LocalReaderTextMeasurer
import io.legado.app.ui.book.read.page.ReadViewComposable
import io.legado.app.ui.book.read.page.entities.column.TextColumn
import io.legado.app.ui.book.read.page.rememberReaderTextMeasurer

/**
 * 阅读主屏幕容器：包裹 ReadViewComposable 及所有覆盖层，提供触摸事件桥接。
 *
 * 职责：
 * - 接收 ReaderUiState 和 ReaderUiActions
 * - 管理 ReaderTextMeasurer 生命周期
 * - 支持 D-pad 导航的焦点管理
 * - 渲染所有覆盖层（ReadMenuOverlay、SearchMenuOverlay）
 */
@Composable
fun ReaderScreen(
    state: ReaderUiState,
    actions: ReaderUiActions,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    onTextAreaMeasured: ((IntSize) -> Unit)? = null
) {
    // collectAsState subscribes to the flow, and each new value recomposes this function and
    // passes the latest value down to the page view.
    val batteryLevel by state.batteryLevel.collectAsState()
    val clockText by state.clockText.collectAsState()
    // Every composable inside the CompositionLocalProvider below reads this measurer through
    // LocalReaderTextMeasurer.
    val readerTextMeasurer = rememberReaderTextMeasurer()

    // Focus modifier (focusRequester or nothing)
    val focusModifier = focusRequester?.let { Modifier.focusRequester(it) } ?: Modifier

    // Full reader container with focus and D-pad support
    Box(modifier = modifier
        .fillMaxSize()
        .then(focusModifier)
        .focusable()) {

        // Main page view with measurer provided via CompositionLocal
        CompositionLocalProvider(
            LocalReaderTextMeasurer provides readerTextMeasurer
        ) {
            // Convert ReaderUiActions callbacks to ReadViewComposable signatures
            val onPageClick = remember(actions) { { _: TextColumn -> actions.onPageClick() } }
            // Each adapter is remembered with actions as its key, like onPageClick above. The same
            // lambda instance survives recompositions and is rebuilt only when a different actions
            // object is passed in.
            val onImageLongPress = remember(actions) { { src: String, x: Float, y: Float ->
                actions.onImageLongPress(src, x, y)
            } }
            val onPageAction = remember(actions) { { action: Int ->
                actions.onPageAction(action)
            } }
            // A null anchor becomes x = 0f and y = 0f, so onTextSelection always gets numeric
            // coordinates.
            val onTextSelection = remember(actions) { { text: String, anchor: Offset? ->
                actions.onTextSelection(text, anchor?.x ?: 0f, anchor?.y ?: 0f)
            } }
            val onDismissTextActionMenu = remember(actions) { {
                actions.onDismissTextActionMenu()
            } }
            // The lambda reads both visibility flags each time it is invoked, not when it is
            // remembered. It returns true while either the read menu or the search menu root is
            // visible.
            val isOverlayVisible = remember(state) { {
                state.menuState.isVisible || state.searchMenuState.rootVisible
            } }

            ReadViewComposable(
                viewModel = state.viewModel,
                batteryLevel = batteryLevel,
                clockText = clockText,
                onPageClick = onPageClick,
                onImageLongPress = onImageLongPress,
                onPageAction = onPageAction,
                onTextSelection = onTextSelection,
                onDismissTextActionMenu = onDismissTextActionMenu,
                isOverlayVisible = isOverlayVisible,
                onTextAreaMeasured = onTextAreaMeasured,
                selection = state.selection
            )
        }

        // Overlays (menus, search panel)
        ReadMenuOverlay(menuState = state.menuState)
        // Declared last in the Box, so the search overlay draws above the read menu and the page.
        SearchMenuOverlay(state = state.searchMenuState)
    }
}
