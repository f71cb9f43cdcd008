/*
 * Reloads the chapter at nextIdx using loadContent's default options.
 */
package io.legado.app.ui.book.read

/**
 * 目录更新后重新加载指定章节。
 */
internal suspend fun ReadBookViewModelShared.tocUpdaterReload(nextIdx: Int) {
    loadContent(nextIdx)
}
