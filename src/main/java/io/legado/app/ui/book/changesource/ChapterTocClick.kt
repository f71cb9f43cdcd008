/*
 * Binds a chapter and its position in toc into a no-argument click callback that also reports the
 * next entry's URL.
 */
package io.legado.app.ui.book.changesource

import io.legado.app.data.entities.BookChapter

// 目录项点击回调，同时传入下一章的 url
internal class ChapterTocClick(
    private val onClickChapter: (BookChapter, String?) -> Unit,
    private val chapter: BookChapter,
    private val toc: List<BookChapter>,
    private val index: Int
) : () -> Unit {
    /**
     * On the last entry, getOrNull gives a null URL instead of throwing.
     */
    override fun invoke() { onClickChapter(chapter, toc.getOrNull(index + 1)?.url) }
}
