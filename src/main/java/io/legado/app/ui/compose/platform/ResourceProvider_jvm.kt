package io.legado.app.ui.compose.platform

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import io.legado.app.ui.compose.theme.LocalAppColors

/**
 * JVM/Desktop 平台调色板颜色，按当前主题明暗解析。
 */
@Composable
fun rememberColor(key: String): Color =
    resolvePaletteColor(key, LocalAppColors.current.isDark)

/**
 * JVM/Desktop 平台启动图标 Painter：返回空列表。
 */
@Composable
fun rememberLauncherIconPainters(iconValues: List<String>): List<Painter> = emptyList()
