/*
 * Keeps one window-coordinate rectangle per token, and answers whether a window point falls inside
 * any of them.
 */
package io.legado.app.ui.compose.component

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * 按令牌登记的窗口坐标矩形集合，用于判断触点是否落在底部抽屉拖动的排除区域内。
 */
class SheetDragExclusion {
    private val zones = LinkedHashMap<Any, Rect>()

    /**
     * Putting the same token again replaces its earlier rectangle.
     */
    internal fun put(token: Any, bounds: Rect) {
        zones[token] = bounds
    }

    internal fun remove(token: Any) {
        zones.remove(token)
    }

    /**
     * Returns false when no zones are registered.
     */
    internal fun contains(windowPosition: Offset): Boolean =
        zones.values.any { bounds -> windowPosition in bounds }
}
