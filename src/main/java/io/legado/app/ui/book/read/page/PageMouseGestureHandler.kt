/*
 * Handles mouse input on the reading page by adapting the page delegate and selection state into
 * the callbacks that readerMouseGestures expects. Selection callbacks act on the shared
 * PageSelectionState. Menu, handle and drag behaviour are looked up through State holders when
 * each callback fires, so later changes need no new handler. Plain constructor values such as
 * onClick and menuVisible stay fixed for the life of the instance.
 */
package io.legado.app.ui.book.read.page

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import io.legado.app.ui.book.read.page.delegate.PageDelegateCompose
import io.legado.app.ui.book.read.page.entities.column.TextColumn

internal class PageMouseGestureHandler(
    private val composeDelegate: PageDelegateCompose,
    private val onClick: (TextColumn?) -> Unit,
    private val onPageLongPress: (Float, Float) -> Unit,
    private val menuVisible: () -> Boolean,
    private val selection: PageSelectionState,
    private val latestOnDismissSelectionMenu: androidx.compose.runtime.State<() -> Unit>,
    private val latestSystemBarTopPx: androidx.compose.runtime.State<Int>,
    private val latestHeaderTipPx: androidx.compose.runtime.State<Int>,
    private val latestPageWidth: androidx.compose.runtime.State<Float>,
    private val latestHandleAt: androidx.compose.runtime.State<(Float, Float) -> SelectionHandle?>,
    private val latestDragHandle: androidx.compose.runtime.State<(SelectionHandle, Float, Float) -> Boolean>,
    private val latestShowSelectionMenu: androidx.compose.runtime.State<() -> Unit>
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Dismissal cancels the selection, then closes the menu, then resumes auto paging only if
        // an autoPager exists, and it is requested whenever a selection is active or the image
        // menu is showing. Extending converts view y into page space: with y 500, a 60 px bar and
        // a 40 px header, extendTo gets 400, while x passes through unchanged.
        readerMouseGestures(
            delegate = composeDelegate,
            onClick = onClick,
            onPageLongPress = onPageLongPress,
            onIsSelecting = { selection.isActive },
            onShouldDismissSelection = { selection.isActive || selection.imageMenuShowing },
            onDismissSelection = {
                selection.cancel()
                latestOnDismissSelectionMenu.value.invoke()
                composeDelegate.autoPager?.resume()
            },
            onExtendSelection = { x, y ->
                val localY = y - latestSystemBarTopPx.value - latestHeaderTipPx.value
                selection.extendTo(x, localY, latestPageWidth.value)
            },
            menuVisible = menuVisible,
            onHandleAt = { x, y -> latestHandleAt.value.invoke(x, y) },
            onDragHandle = { handle, x, y -> latestDragHandle.value.invoke(handle, x, y) },
            onStartLongPressSelection = {
                selection.resetReverseCursor()
                latestShowSelectionMenu.value.invoke()
            },
            onEndSelection = { latestOnDismissSelectionMenu.value.invoke() },
            onShowMenu = { latestShowSelectionMenu.value.invoke() }
        )
    }
}
