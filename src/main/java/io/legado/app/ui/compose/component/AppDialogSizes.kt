/*
 * Computes shared dialog width and height in dp and builds shared DialogProperties. Both size
 * methods prefer LocalDialogAnchorSize, in pixels, and fall back to the screen pixels from
 * ScreenInfoProviders. Either way they convert with the current LocalDensity, so they must run
 * inside composition.
 */
package io.legado.app.ui.compose.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import io.legado.app.ui.compose.platform.platformDialogProperties
import io.legado.app.utils.ScreenInfoProviders

/**
 * 统一管理对话框和弹窗的尺寸，保证所有 Compose 弹窗风格一致。
 *
 * 【设计原则】
 * - 宽度：基准宽度像素的 90%，最大不超过 800 dp
 * - 高度（全屏弹窗）：基准高度像素的 80%
 * - 基准尺寸优先取 [LocalDialogAnchorSize]，为 null 时取 [ScreenInfoProviders] 提供的屏幕像素
 */
object AppDialogSizes {

    /**
     * 统一弹窗宽度（dp），基准宽度的 90%，上限 800 dp。
     *
     * 居中对话框请使用 [appDialogSize] Modifier，它内部使用此宽度。
     */
    @Composable
    fun width(): Dp {
        val anchor = LocalDialogAnchorSize.current
        if (anchor != null) {
            val d = LocalDensity.current
            // Example: an anchor 1000 px wide at density 2 gives 900 px, which is 450 dp and under
            // the cap; at density 1 it would be 900 dp, capped to 800 dp.
            return with(d) { (anchor.width * 0.9f).toDp().coerceAtMost(800.dp) }
        }
        val info = ScreenInfoProviders.get()
        return with(LocalDensity.current) {
            (info.screenWidthPx * 0.9f).toDp().coerceAtMost(800.dp)
        }
    }

    /**
     * 全屏弹窗高度（dp），基准高度的 80%。
     */
    @Composable
    fun fullHeight(): Dp {
        val anchor = LocalDialogAnchorSize.current
        if (anchor != null) {
            val d = LocalDensity.current
            // Height has no cap: an anchor 2000 px tall at density 2 gives 1600 px, which is 800
            // dp.
            return with(d) { (anchor.height * 0.8f).toDp() }
        }
        val info = ScreenInfoProviders.get()
        return with(LocalDensity.current) { (info.screenHeightPx * 0.8f).toDp() }
    }

    /**
     * 统一 [DialogProperties] 工厂，所有 legado Dialog/BottomSheet 均应使用此方法。
     *
     * 委托给 [platformDialogProperties] 构建。
     *
     * @param decorFitsSystemWindows 默认 true
     */
    fun properties(
        dismissOnBackPress: Boolean = true,
        dismissOnClickOutside: Boolean = true,
        decorFitsSystemWindows: Boolean = true,
        // Desktop dialogs never use the platform default width, so false is the only value.
        usePlatformDefaultWidth: Boolean = false,
    ): DialogProperties = platformDialogProperties(
        dismissOnBackPress = dismissOnBackPress,
        dismissOnClickOutside = dismissOnClickOutside,
        decorFitsSystemWindows = decorFitsSystemWindows
    )
}
