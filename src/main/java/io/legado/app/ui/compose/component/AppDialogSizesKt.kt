/*
 * Provides the CompositionLocal that lets a container put its own pixel size in place of the
 * screen size, and a Modifier that sizes dialogs from AppDialogSizes.
 */
@file:JvmName("AppDialogSizesKt")

package io.legado.app.ui.compose.component

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize

/**
 * 弹窗锚点尺寸[CompositionLocal]。
 *
 * 当非null时，[appDialogSize]和[AppDialogSizes]的尺寸方法读取此尺寸替代屏幕尺寸，使对话框以
 * 容器自身的尺寸为基准进行缩放。
 *
 * 默认null → 回退屏幕像素。
 */
val LocalDialogAnchorSize = compositionLocalOf<IntSize?> { null }

/**
 * 统一弹窗尺寸 Modifier。
 *
 * - 宽度：[AppDialogSizes.width] × widthFraction
 * - 高度：
 *   - fullHeight = true  → 固定 [AppDialogSizes.fullHeight] 高度（80%）
 *   - fullHeight = false → heightIn 上限为 [AppDialogSizes.fullHeight]，内容少时自适应
 *
 * @param fullHeight 是否为全屏弹窗
 * @param widthFraction 宽度相对 [AppDialogSizes.width] 的比例
 */
@Composable
// expandWidth: the width is already the full dialog width, so it changes nothing.
fun Modifier.appDialogSize(
    fullHeight: Boolean = false,
    widthFraction: Float = 1f,
    fillMaxHeight: Boolean = fullHeight,
    fullscreen: Boolean = fillMaxHeight,
    expandWidth: Boolean = false,
): Modifier {
    val h = AppDialogSizes.fullHeight()
    // The fraction applies after the 800 dp cap, so 0.5 on a capped width gives 400 dp.
    val w = AppDialogSizes.width() * widthFraction
    // When fullHeight is false the dialog shrinks to its content but never grows past 80% of the
    // base height; when it is true the dialog stays at that height even with little content.
    return this
        .width(w)
        .then(if (fullscreen) Modifier.height(h) else Modifier.heightIn(max = h))
}
