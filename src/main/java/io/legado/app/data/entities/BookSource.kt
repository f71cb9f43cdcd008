/*
 * A book source is stored as one row of book_sources keyed by its URL, with its rule groups as
 * nested fields. It meets BaseSource by mapping key to the URL and tag to the name, so the source
 * variable and verification results are kept under the URL. BookSourcePart holds the list columns
 * without the rules and reports login and explore URLs as two flags. Both classes build their
 * label through the shared displayNameGroup. The companion also unpacks the explore layout Int.
 */
package io.legado.app.data.entities

import androidx.room3.Entity
import androidx.room3.Index
import androidx.room3.PrimaryKey
import io.legado.app.data.entities.rule.BookInfoRule
import io.legado.app.data.entities.rule.ContentRule
import io.legado.app.data.entities.rule.ExploreRule
import io.legado.app.data.entities.rule.ReviewRule
import io.legado.app.data.entities.rule.SearchRule
import io.legado.app.data.entities.rule.TocRule
import kotlinx.serialization.Serializable

/** A book source: how to search, explore and read books of one site. */
@Serializable
@Entity(tableName = "book_sources", indices = [Index(value = ["bookSourceName"])])
data class BookSource(
    @PrimaryKey var bookSourceUrl: String = "",
    var bookSourceName: String = "",
    var bookSourceGroup: String? = null,
    /** 0 text, 1 audio, 2 image, 3 file, 4 video. */
    var bookSourceType: Int = 0,
    var bookUrlPattern: String? = null,
    var customOrder: Int = 0,
    var enabled: Boolean = true,
    var enabledExplore: Boolean = true,
    override var jsLib: String? = null,
    override var enabledCookieJar: Boolean? = true,
    override var concurrentRate: String? = null,
    override var header: String? = null,
    override var loginUrl: String? = null,
    override var loginUi: String? = null,
    override var loginCheckJs: String? = null,
    var coverDecodeJs: String? = null,
    var bookSourceComment: String? = null,
    override var variableComment: String? = null,
    var lastUpdateTime: Long = 0,
    var respondTime: Long = 180000L,
    var weight: Int = 0,
    var exploreUrl: String? = null,
    var exploreScreen: String? = null,
    var ruleExplore: ExploreRule? = null,
    var searchUrl: String? = null,
    var ruleSearch: SearchRule? = null,
    var ruleBookInfo: BookInfoRule? = null,
    var ruleToc: TocRule? = null,
    var ruleContent: ContentRule? = null,
    var ruleReview: ReviewRule? = null,
) : BaseSource {
    override val key: String get() = bookSourceUrl
    override val tag: String get() = bookSourceName
    /**
     * For example, name "A" with group "x" gives "A (x)"; a null or blank group gives just "A".
     */
    val disPlayNameGroup: String get() = displayNameGroup(bookSourceName, bookSourceGroup)

    /**
     * Hands this object to the book source DAO.
     */
    override suspend fun delete() = io.legado.app.data.AppDbProviders.get().bookSourceDao.delete(this)

    /**
     * For example, layout 19 (16 + 3) is video style with 3 columns.
     */
    companion object {
        /** Explore layout packed in an Int: bit 16 set means video style, the low 3 bits the columns. */
        fun exploreStyleIsVideo(layout: Int) = layout and 16 != 0
        // Gives 0 to 7; a layout of 8 gives 0 columns.
        fun exploreStyleCols(layout: Int) = layout and 7

        // Internal, so BookSourcePart can give the same label.
        internal fun displayNameGroup(name: String, group: String?) =
            if (group.isNullOrBlank()) name else "$name ($group)"
    }
}

/** The list columns of a book source, read without its rules. */
data class BookSourcePart(
    var bookSourceUrl: String = "",
    var bookSourceName: String = "",
    var bookSourceGroup: String? = null,
    var customOrder: Int = 0,
    var enabled: Boolean = true,
    var enabledExplore: Boolean = true,
    var hasLoginUrl: Boolean = false,
    var lastUpdateTime: Long = 0,
    var respondTime: Long = 180000L,
    var weight: Int = 0,
    var hasExploreUrl: Boolean = false,
) {
    /**
     * Same label as BookSource for the same name and group.
     */
    val disPlayNameGroup: String get() = BookSource.displayNameGroup(bookSourceName, bookSourceGroup)
}

