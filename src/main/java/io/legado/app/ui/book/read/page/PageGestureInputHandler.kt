/*
 * Connects a pointer-input modifier to the touch gesture logic of the reading page. On invoke, the
 * handler hands pageGestureHandler its coroutine scope, selection state, haptic feedback and a set
 * of Compose State holders. It then installs the returned block with awaitEachGesture so the block
 * runs once per gesture. The holders are passed as they are, not unwrapped, so any .value read
 * during a gesture sees the current callback or size rather than the one present when this handler
 * was built.
 */
package io.legado.app.ui.book.read.page

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import io.legado.app.ui.book.read.page.delegate.PageDelegateCompose

import kotlinx.coroutines.CoroutineScope

/**
 * Holds only references: the selection state and scope are shared with the caller, and every field
 * is a val that this class never reassigns.
 */
internal class PageGestureInputHandler(
    private val tapScope: CoroutineScope,
    private val selection: PageSelectionState,
    private val haptic: HapticFeedback,
    private val latestMandatoryGestureBoundPx: androidx.compose.runtime.State<Float>,
    private val latestOnPageLongPress: androidx.compose.runtime.State<(Float, Float) -> Unit>,
    private val latestHandleAt: androidx.compose.runtime.State<(Float, Float) -> SelectionHandle?>,
    private val latestOnDismissSelectionMenu: androidx.compose.runtime.State<() -> Unit>,
    private val latestDelegate: androidx.compose.runtime.State<PageDelegateCompose>,
    private val latestDragHandle: androidx.compose.runtime.State<(SelectionHandle, Float, Float) -> Boolean>,
    private val latestSystemBarTopPx: androidx.compose.runtime.State<Int>,
    private val latestHeaderTipPx: androidx.compose.runtime.State<Int>,
    private val latestPageWidth: androidx.compose.runtime.State<Float>,
    private val latestShowSelectionMenu: androidx.compose.runtime.State<() -> Unit>,
    private val latestOnTapAt: androidx.compose.runtime.State<(Float, Float) -> Unit>
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // The argument is evaluated once per invoke, so the same block from pageGestureHandler
        // serves every gesture, and awaitEachGesture waits for all pointers to lift before
        // starting the next round.
        awaitEachGesture(
            pageGestureHandler(
                tapScope = tapScope,
                selection = selection,
                haptic = haptic,
                latestMandatoryGestureBoundPx = latestMandatoryGestureBoundPx,
                latestOnPageLongPress = latestOnPageLongPress,
                latestHandleAt = latestHandleAt,
                latestOnDismissSelectionMenu = latestOnDismissSelectionMenu,
                latestDelegate = latestDelegate,
                latestDragHandle = latestDragHandle,
                latestSystemBarTopPx = latestSystemBarTopPx,
                latestHeaderTipPx = latestHeaderTipPx,
                latestPageWidth = latestPageWidth,
                latestShowSelectionMenu = latestShowSelectionMenu,
                latestOnTapAt = latestOnTapAt
            )
        )
    }
}
