package io.legado.app.ui.route

import io.legado.app.ui.book.read.config.FontItem
import io.legado.app.ui.root.PlatformCapabilityProviders

/** 扫描可用字体，返回 FontItem 列表。 */
internal suspend fun loadFontItems(): List<FontItem> = PlatformCapabilityProviders.get().scanFontItems()
