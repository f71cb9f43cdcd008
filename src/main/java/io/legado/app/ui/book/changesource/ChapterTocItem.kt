/*
 * Renders one table-of-contents row. It takes the chapter at the index, marks it current when its
 * index field equals durChapterIndex, and gives TocItemRow a remembered ChapterTocClick.
 */
package io.legado.app.ui.book.changesource

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import io.legado.app.data.entities.BookChapter

// 章节目录项内容
internal class ChapterTocItem(
    private val items: List<BookChapter>,
    private val durChapterIndex: Int,
    private val onClickChapter: (BookChapter, String?) -> Unit,
    private val toc: List<BookChapter>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
            val chapter = items[index]
            // This compares the chapter's own index field, not its position in items.
            val isCurrent = chapter.index == durChapterIndex
            // The click is rebuilt only when the callback, chapter, toc or index changes. The next
            // URL is read from toc at index + 1.
            val onClick = remember(onClickChapter, chapter, toc, index) {
                ChapterTocClick(onClickChapter, chapter, toc, index)
            }
            TocItemRow(
                chapter = chapter,
                isCurrentChapter = isCurrent,
                onClick = onClick,
            )
    }
}
