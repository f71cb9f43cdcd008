package io.legado.app.ui.compose.platform

/**
 * 单个 composition 的快捷键注册项。
 */
internal class ShortcutEntry(
    val shortcuts: () -> List<AppShortcut>,
    val enabled: () -> Boolean,
    val onTriggered: (AppShortcut) -> Unit,
    val onKeyUp: ((AppShortcut) -> Unit)?
)
