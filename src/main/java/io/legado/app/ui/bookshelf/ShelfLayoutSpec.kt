package io.legado.app.ui.bookshelf

/**
 * 一次布局的纯配置：tier / 是否视频列表 / 列数 / 是否等宽 / 网格宽度(dp) / 封面高度(dp)。
 */
data class ShelfLayoutSpec(
    val tier: ShelfTier,
    val isVideoList: Boolean,
    val cols: Int,
    val fixedWidth: Boolean,
    val gridWidthDp: Int,
    val coverHeightDp: Int,
)
