/*
 * Turns an (index, chapter) key function into the index-only key function a lazy list takes,
 * looking each chapter up in items.
 */
package io.legado.app.ui.book.changesource

import io.legado.app.data.entities.BookChapter

// 将列表下标映射为目录项的 key
internal class ChapterTocKeyMapper(
    private val key: (Int, BookChapter) -> Any,
    private val items: List<BookChapter>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
