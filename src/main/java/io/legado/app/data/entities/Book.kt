package io.legado.app.data.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.Index
import androidx.room3.PrimaryKey
import kotlinx.serialization.Serializable

/** A book on the shelf, or one only being viewed (type bit 1024, see help.book.BookExtensions). */
@Serializable
@Entity(tableName = "books", indices = [Index(value = ["name", "author"])])
data class Book(
    @PrimaryKey var bookUrl: String = "",
    var tocUrl: String = "",
    /** Source URL, or [LOCAL] for an imported file. */
    var origin: String = LOCAL,
    var originName: String = "",
    var name: String = "",
    var author: String = "",
    var kind: String? = null,
    var coverUrl: String? = null,
    var customCoverUrl: String? = null,
    var intro: String? = null,
    var customIntro: String? = null,
    var charset: String? = null,
    var type: Int = 8,
    /** Bit set of BookGroup.groupId. */
    var group: Long = 0,
    var latestChapterTitle: String? = null,
    var latestChapterTime: Long = System.currentTimeMillis(),
    var lastCheckTime: Long = System.currentTimeMillis(),
    var lastCheckCount: Int = 0,
    var totalChapterNum: Int = 0,
    var durChapterTitle: String? = null,
    var durChapterIndex: Int = 0,
    var durChapterPos: Int = 0,
    var durChapterTime: Long = System.currentTimeMillis(),
    var wordCount: String? = null,
    var canUpdate: Boolean = true,
    var order: Int = 0,
    var originOrder: Int = 0,
    /** Book variables set by source rules, a JSON object. */
    var variable: String? = null,
    @ColumnInfo(name = "readConfig") var config: ReadConfig = ReadConfig(),
) {
    val displayCover: String? get() = customCoverUrl?.takeIf { it.isNotBlank() } ?: coverUrl
    val displayIntro: String? get() = customIntro?.takeIf { it.isNotBlank() } ?: intro
    val lastChapterIndex: Int get() = totalChapterNum - 1

    /** Per-book reader settings; null fields follow the global settings. */
    @Serializable
    data class ReadConfig(
        var reverseToc: Boolean = false,
        var pageAnim: Int? = null,
        var reSegment: Boolean = false,
        var imageStyle: String? = null,
        var useReplaceRule: Boolean? = null,
        /** Bits of the tags removed from the text: 1 ruby, 2 h. */
        var delTag: Long = 0L,
        var sameTitleRemoved: Boolean = false,
        var readSimulating: Boolean = false,
        var startDate: String? = null,
        var startChapter: Int? = null,
        var dailyChapters: Int = 3,
    )

    companion object {
        const val LOCAL = "local"
    }
}
