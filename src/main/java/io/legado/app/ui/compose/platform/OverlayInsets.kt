package io.legado.app.ui.compose.platform

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 全屏覆盖层的顶部占位，默认 0.dp。 */
val LocalOverlayTopInset: ProvidableCompositionLocal<Dp> = compositionLocalOf { 0.dp }

/** 覆盖层的额外间距。 */
val OverlayInsetGap: Dp = 8.dp
