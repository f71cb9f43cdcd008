package io.legado.app.ui.compose.component

import androidx.compose.ui.unit.dp

/**
 * JVM (Compose Desktop) — 桌面风格：细滑块、始终可见、悬停高亮。
 */
internal val fastScrollPlatform: FastScrollPlatformConfig = FastScrollPlatformConfig(
    touchWidth = 24.dp,
    thumbWidth = 8.dp,
    alwaysVisible = true,
    hoverHighlight = true,
)
