/*
 * A search or explore result from one source; toBook turns it into a Book for the shelf or for
 * viewing.
 */
package io.legado.app.data.entities

import kotlinx.serialization.Serializable

/** A book found by a search or an explore page of one source. */
@Serializable
data class SearchBook(
    var bookUrl: String = "",
    var origin: String = "",
    var originName: String = "",
    var type: Int = 8,
    var name: String = "",
    var author: String = "",
    var kind: String? = null,
    var coverUrl: String? = null,
    var intro: String? = null,
    var wordCount: String? = null,
    var latestChapterTitle: String? = null,
    var tocUrl: String = "",
    var time: Long = System.currentTimeMillis(),
    var variable: String? = null,
    /** The source's customOrder, for sorting results. */
    var originOrder: Int = 0,
    var respondTime: Long = -1,
) {
    /**
     * Fields not passed keep Book defaults: group 0, chapter position 0, canUpdate true,
     * timestamps set to now. The result's time and respondTime are not carried over.
     */
    fun toBook() = Book(
        bookUrl = bookUrl, tocUrl = tocUrl, origin = origin, originName = originName, name = name,
        author = author, kind = kind, coverUrl = coverUrl, intro = intro, type = type, wordCount = wordCount,
        latestChapterTitle = latestChapterTitle, originOrder = originOrder, variable = variable,
    )
}
