/*
 * The manga reader's list items: one chapter's pages between a marker before them and one after.
 */
package io.legado.app.ui.book.manga.entities

sealed interface BaseMangaPage {
    val chapterIndex: Int
    fun listKey(): String
}

/** Page [index] (from 0) of [imageCount] in its chapter. */
data class MangaPage(override val chapterIndex: Int, val index: Int, val imageCount: Int, val mImageUrl: String) : BaseMangaPage {
    override fun listKey() = "p$chapterIndex-$index"
}

/** The marker before ([next] false) or after a chapter's pages; a volume's takes a whole screen. */
data class ReaderLoading(override val chapterIndex: Int, val mMessage: String?, val next: Boolean, private val volume: Boolean = false) : BaseMangaPage {
    fun isVolume() = volume
    override fun listKey() = "l$chapterIndex-$next"
}
