/*
 * Declares what the change-source feature needs from its host: thread count, search group and
 * toggles, chapter lookup, content processing, book and source scores, and toasts; the host
 * registers one implementation through the providers object.
 */
package io.legado.app.ui.book.changesource

import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter

/**
 * 换源 module 调用宿主能力的接口，
 * 由宿主通过 [ChangeBookSourcePlatformProviders.register] 提供实现。
 */
interface ChangeBookSourcePlatform {
    /** 并发线程数。 */
    val threadCount: Int

    /** 搜索分组偏好；读和写都走此属性。 */
    var searchGroup: String

    /** 换源开关。 */
    var changeSourceCheckAuthor: Boolean
    /**
     * Toggles for loading info, table of contents and word count when changing source.
     */
    var changeSourceLoadInfo: Boolean
    var changeSourceLoadToc: Boolean
    var changeSourceLoadWordCount: Boolean

    /** 根据旧书和目录取当前章节索引。 */
    fun getDurChapter(oldBook: Book, chapters: List<BookChapter>): Int

    /** 调用宿主内容处理；返回处理后的文本。 */
    fun processContent(
        oldBook: Book,
        chapter: BookChapter,
        content: String,
        includeTitle: Boolean
    ): CharSequence

    /** 设置/读取换源评分。 */
    fun setBookScore(origin: String, name: String, author: String, score: Int)
    /**
     * Counterpart to setBookScore, keyed by the same origin, name and author.
     */
    fun getBookScore(origin: String, name: String, author: String): Int
    /** 获取某源的评分用于排序。 */
    fun getSourceScore(origin: String): Int

    /** 显示 Toast。 */
    fun toastOnUi(msg: String)
}
