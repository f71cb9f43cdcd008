/*
 * Places a text-selection toolbar popup in window coordinates. It centres it horizontally on the
 * selection rect, which is relative to the anchor, and puts it above or below that rect. It then
 * clamps the position to the window margins and a top bound, using the supplied content size
 * rather than popupContentSize.
 */
package io.legado.app.ui.compose.theme

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider
import kotlin.math.roundToInt

internal class TextToolbarPositionProvider(
    private val rect: Rect,
    private val gapPx: Int,
    private val marginPx: Int,
    private val topBoundPx: Int,
    private val shadowPx: Int,
    private val rowWidthPx: Int,
    private val contentWidthPx: Int,
    private val contentHeightPx: Int,
    private val opensUpwards: Boolean,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val menuWidth = contentWidthPx
        val menuHeight = contentHeightPx
        // 将文本选区中心映射回窗口坐标，后续菜单定位都基于真实屏幕位置计算。
        val left = anchorBounds.left + ((rect.left + rect.right) / 2f).roundToInt()

        // 先让整行居中于选区，再将菜单内容右对齐到该行。
        val rowX = (left - rowWidthPx / 2)
            .coerceIn(
                minimumValue = marginPx,
                maximumValue = maxOf(windowSize.width - rowWidthPx - marginPx, marginPx)
            )
        // Right-aligns the menu to the row: with rowX 40, a 300 row and a 200 menu, x is 140
        // before clamping.
        val x = (rowX + rowWidthPx - menuWidth)
            .coerceIn(
                minimumValue = marginPx,
                maximumValue = maxOf(windowSize.width - menuWidth - marginPx, marginPx)
            )

        // maxOf lifts the upper limit to topBoundPx on short windows, since coerceIn throws when
        // max is below min.
        val y = if (opensUpwards) {
            // 显示在选区上方。
            anchorBounds.top + rect.top.roundToInt() - menuHeight - gapPx
        } else {
            anchorBounds.top + rect.bottom.roundToInt() + gapPx
        }.coerceIn(
            minimumValue = topBoundPx,
            maximumValue = maxOf(windowSize.height - menuHeight - marginPx, topBoundPx)
        )

        // Offsets by shadowPx so the shadow area around the content falls outside the computed
        // position.
        return IntOffset(x - shadowPx, y - shadowPx)
    }
}
