/*
 * Serializable rule groups that BookSource holds for search, explore, book info, table of
 * contents, content and reviews, each member holding rule text. Search and explore rules share
 * BookListRule, so code reading a list of books can take either. Every member has a default, so a
 * source JSON that gives only some keys still decodes with kotlinx.serialization. ExploreKind,
 * FlexChildStyle and RowUi describe the explore entries and login form rows and their cell sizes.
 */
package io.legado.app.data.entities.rule

import kotlinx.serialization.Serializable

/** Rules that read a list of books (search results or an explore page). */
interface BookListRule {
    /**
     * All members are nullable, so a rule a source leaves out reads as null, not as an empty
     * string.
     */
    val bookList: String?
    val name: String?
    val author: String?
    val intro: String?
    val kind: String?
    val lastChapter: String?
    val updateTime: String?
    val bookUrl: String?
    val coverUrl: String?
    val wordCount: String?
}

/**
 * Has the same list fields as ExploreRule, plus checkKeyWord.
 */
@Serializable
data class SearchRule(
    var checkKeyWord: String? = null,
    override var bookList: String? = null,
    override var name: String? = null,
    override var author: String? = null,
    override var intro: String? = null,
    override var kind: String? = null,
    override var lastChapter: String? = null,
    override var updateTime: String? = null,
    override var bookUrl: String? = null,
    override var coverUrl: String? = null,
    override var wordCount: String? = null,
) : BookListRule

/**
 * Adds nothing to BookListRule.
 */
@Serializable
data class ExploreRule(
    override var bookList: String? = null,
    override var name: String? = null,
    override var author: String? = null,
    override var intro: String? = null,
    override var kind: String? = null,
    override var lastChapter: String? = null,
    override var updateTime: String? = null,
    override var bookUrl: String? = null,
    override var coverUrl: String? = null,
    override var wordCount: String? = null,
) : BookListRule

/**
 * Not a BookListRule, although many names match; it adds init, tocUrl, canReName and downloadUrls.
 */
@Serializable
data class BookInfoRule(
    var init: String? = null,
    var name: String? = null,
    var author: String? = null,
    var intro: String? = null,
    var kind: String? = null,
    var lastChapter: String? = null,
    var updateTime: String? = null,
    var coverUrl: String? = null,
    var tocUrl: String? = null,
    var wordCount: String? = null,
    var canReName: String? = null,
    var downloadUrls: String? = null,
)

/**
 * isVolume, isVip and isPay hold rule text, not booleans; BookChapter keeps its own Boolean fields
 * of the same names.
 */
@Serializable
data class TocRule(
    var preUpdateJs: String? = null,
    var chapterList: String? = null,
    var chapterName: String? = null,
    var chapterUrl: String? = null,
    var formatJs: String? = null,
    var isVolume: String? = null,
    var isVip: String? = null,
    var isPay: String? = null,
    var updateTime: String? = null,
    var nextTocUrl: String? = null,
)

/**
 * Every member is an optional String, so a source can set any subset of them.
 */
@Serializable
data class ContentRule(
    var content: String? = null,
    var title: String? = null,
    var nextContentUrl: String? = null,
    var webJs: String? = null,
    var sourceRegex: String? = null,
    var replaceRegex: String? = null,
    var imageStyle: String? = null,
    var imageDecode: String? = null,
    var payAction: String? = null,
)

/**
 * Reading rules and the URLs of voting, posting, quoting and deleting are separate members, so any
 * one can be left null alone.
 */
@Serializable
data class ReviewRule(
    var reviewUrl: String? = null,
    var avatarRule: String? = null,
    var contentRule: String? = null,
    var postTimeRule: String? = null,
    var reviewQuoteUrl: String? = null,
    var voteUpUrl: String? = null,
    var voteDownUrl: String? = null,
    var postReviewUrl: String? = null,
    var postQuoteUrl: String? = null,
    var deleteUrl: String? = null,
)

/** One entry of a source's explore list; a null or blank [url] makes a section title. */
@Serializable
data class ExploreKind(
    val title: String = "",
    val url: String? = null,
    val style: FlexChildStyle? = null,
)

/** Cell size of an explore kind or login row: [cols] per line, or a share of the line width. */
@Serializable
data class FlexChildStyle(
    val layout_flexBasisPercent: Float = -1f,
    val cols: Int? = null,
    val rows: Int = 1,
)

/** One field or button of a source's login form (BaseSource.loginUi is a JSON array of these). */
@Serializable
data class RowUi(
    var name: String = "",
    var type: String = Type.text,
    var action: String? = null,
    /** Choices of a select or toggle row. */
    var chars: List<String>? = null,
    var default: String? = null,
    var style: FlexChildStyle? = null,
) {
    // String constants rather than an enum, so the type stays a plain string and any value in the
    // JSON still decodes.
    object Type {
        /**
         * The default type of a row.
         */
        const val text = "text"
        const val password = "password"
        const val button = "button"
        /**
         * Like select, it takes its choices from chars.
         */
        const val toggle = "toggle"
        const val select = "select"
    }
}
