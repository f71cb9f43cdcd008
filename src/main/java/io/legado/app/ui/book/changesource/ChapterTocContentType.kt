/*
 * Content-type function for chapter rows: every valid index returns null, so all rows share one
 * type.
 */
package io.legado.app.ui.book.changesource

import io.legado.app.data.entities.BookChapter

// 章节目录项的 contentType，统一为 null
internal class ChapterTocContentType(
    private val items: List<BookChapter>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
