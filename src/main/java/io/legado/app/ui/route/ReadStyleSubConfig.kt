/*
 * Three-state selector for which style sub-panel, if any, is expanded.
 */
package io.legado.app.ui.route

/** 当前展开的样式配置子面板：无 / 排版配置 / 文字与背景配置。 */
internal enum class ReadStyleSubConfig {
    NONE, LAYOUT, BG_TEXT
}
