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
    private val latestMandatoryGestureBoundPxDelegate: androidx.compose.runtime.State<Float>,
    private val latestOnPageLongPressDelegate: androidx.compose.runtime.State<(Float, Float) -> Unit>,
    private val latestHandleAtDelegate: androidx.compose.runtime.State<(Float, Float) -> SelectionHandle?>,
    private val latestOnDismissSelectionMenuDelegate: androidx.compose.runtime.State<() -> Unit>,
    private val latestDelegateDelegate: androidx.compose.runtime.State<PageDelegateCompose>,
    private val latestDragHandleDelegate: androidx.compose.runtime.State<(SelectionHandle, Float, Float) -> Boolean>,
    private val latestSystemBarTopPxDelegate: androidx.compose.runtime.State<Int>,
    private val latestHeaderTipPxDelegate: androidx.compose.runtime.State<Int>,
    private val latestPageWidthDelegate: androidx.compose.runtime.State<Float>,
    private val latestShowSelectionMenuDelegate: androidx.compose.runtime.State<() -> Unit>,
    private val latestOnTapAtDelegate: androidx.compose.runtime.State<(Float, Float) -> Unit>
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
                latestMandatoryGestureBoundPxDelegate = latestMandatoryGestureBoundPxDelegate,
                latestOnPageLongPressDelegate = latestOnPageLongPressDelegate,
                latestHandleAtDelegate = latestHandleAtDelegate,
                latestOnDismissSelectionMenuDelegate = latestOnDismissSelectionMenuDelegate,
                latestDelegateDelegate = latestDelegateDelegate,
                latestDragHandleDelegate = latestDragHandleDelegate,
                latestSystemBarTopPxDelegate = latestSystemBarTopPxDelegate,
                latestHeaderTipPxDelegate = latestHeaderTipPxDelegate,
                latestPageWidthDelegate = latestPageWidthDelegate,
                latestShowSelectionMenuDelegate = latestShowSelectionMenuDelegate,
                latestOnTapAtDelegate = latestOnTapAtDelegate
            )
        )
    }
}
