/*
 * Reloads the given chapter by handing the index to loadContent.
 */
package io.legado.app.ui.book.read

/** 重新加载指定章节正文。 */
internal suspend fun ReadBookViewModelShared.loadDurContent(durIndex: Int) {
    loadContent(durIndex)
}
