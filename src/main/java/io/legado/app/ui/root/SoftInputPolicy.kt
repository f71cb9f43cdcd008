package io.legado.app.ui.root

/**
 * 页面的软键盘处理方式。
 */
enum class SoftInputPolicy { Default, Resize, Pan, Hidden }
