package io.legado.app.ui.compose.component

/**
 * 弹窗按钮配置数据类
 *
 * @param text 按钮显示文本
 * @param onClick 点击时的回调
 * @param enabled 是否可用
 */
data class AlertButton(
    val text: String,
    val dismissOnClick: Boolean = true, // 点击后是否自动关闭弹窗 (默认 true: 点击即关闭；false: 保持打开)
    val enabled: Boolean = true,
    val onClick: (() -> Unit)? = null
)
