package io.legado.app.ui.book.changecover

/**
 * ChangeCover 模块对宿主能力的最小依赖（线程数 / 作者清洗）。
 */
interface ChangeCoverPlatform {
    /** 搜索并发线程数。 */
    val threadCount: Int

    /** 清洗作者字符串。 */
    fun cleanAuthor(author: String): String
}
