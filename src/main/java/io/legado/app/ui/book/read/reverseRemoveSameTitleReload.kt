/*
 * Reloads the chapter at durIndex by calling loadContent with its default options.
 */
package io.legado.app.ui.book.read

/**
 * 反向去除同名标题后重新加载当前章节。
 */
internal suspend fun ReadBookViewModelShared.reverseRemoveSameTitleReload(durIndex: Int) {
    loadContent(durIndex)
}
