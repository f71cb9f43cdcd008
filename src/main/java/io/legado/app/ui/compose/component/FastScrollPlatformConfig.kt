/*
 * Declares per-platform fast scroll bar settings, each platform supplying an actual
 * fastScrollPlatform value.
 */
package io.legado.app.ui.compose.component

import androidx.compose.ui.unit.Dp

/**
 * 快速滚动条的平台相关参数，由各平台以 `actual` 提供。
 */
data class FastScrollPlatformConfig(
    val touchWidth: Dp,
    val thumbWidth: Dp,
    val alwaysVisible: Boolean,
    val hoverHighlight: Boolean,
)
