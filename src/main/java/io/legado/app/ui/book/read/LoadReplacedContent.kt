/*
 * Reloads a chapter after replacement rules change by calling loadContent.
 */
package io.legado.app.ui.book.read

/** 替换规则变更后重新加载章节正文。 */
internal suspend fun ReadBookViewModelShared.loadReplacedContent(index: Int) {
    loadContent(index)
}
