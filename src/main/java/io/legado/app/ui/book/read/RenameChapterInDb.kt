/*
 * Renames a chapter in the database and mirrors the change in the in-memory list. If the chapter
 * is not found, nothing happens. The reload is launched through loadGuard for that index and is
 * not awaited here.
 */
package io.legado.app.ui.book.read

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book

// ===== 章节重命名 =====

/** 写库 + 同步内存章节列表 + 刷新菜单，然后重新加载该章。 */
internal suspend fun ReadBookViewModelShared.renameChapterInDb(
    book: Book,
    index: Int,
    newTitle: String
) {
    val bookChapterDao = AppDbProviders.get().bookChapterDao
    val chapter = bookChapterDao.getChapter(book.bookUrl, index) ?: return
    chapter.title = newTitle
    bookChapterDao.update(chapter)
    // 以新列表替换内存章节列表，同序号章节换成已改名的对象。
    readBook.setChapterListValue(readBook.chapterListValue?.map { if (it.index == index) chapter else it })
    ReadBookEvents.postMenuRefresh()
    loadGuard.launch(index) { loadContent(index) }
}
