package io.legado.app.ui.book.info

import androidx.compose.ui.graphics.Color

/**
 * 书籍详情页分区颜色（顶栏 / 内容区）
 */
class CoverRegions private constructor(
    internal val topBar: Color,
    internal val content: Color
)
