/*
 * The program's screens as navigation routes, and the book reference the reading routes carry.
 */
package io.legado.app.ui.root

import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.BookSource
import io.legado.app.help.book.isAudio
import io.legado.app.help.book.isImage
import io.legado.app.help.book.isRss
import io.legado.app.help.book.isVideo
import io.legado.app.ui.book.searchContent.SearchResult

/**
 * Data classes compare by their fields, so two routes of the same kind with equal arguments are
 * equal, while the data objects are each a single value.
 */
sealed interface AppRoute {
    data object Main : AppRoute
    data object BookSourceManage : AppRoute
    data object SourceToolbox : AppRoute
    data class BookSourceEdit(val sourceUrl: String? = null) : AppRoute
    data class BookSourceDebug(val sourceUrl: String) : AppRoute
    data class ExploreShow(val source: BookSource, val title: String, val exploreUrl: String) : AppRoute
    data class ExploreShowByUrl(val title: String, val exploreUrl: String, val sourceUrl: String) : AppRoute
    data class BookInfo(val book: BookRouteRef) : AppRoute
    data class Toc(val book: BookRouteRef) : AppRoute
    data class Search(val key: String? = null) : AppRoute
    /**
     * searchResults may be null, in which case the route carries only the query and index.
     */
    data class SearchContent(
        val searchResultIndex: Int,
        val query: String,
        val searchResults: List<SearchResult>?,
        val book: BookRouteRef,
    ) : AppRoute
    data class BookInfoEdit(val book: BookRouteRef) : AppRoute
    data object ImportBook : AppRoute
    data object ReplaceRule : AppRoute
    data class ReplaceEdit(val ruleId: Long? = null) : AppRoute
    data class BookshelfManage(val groupId: Long) : AppRoute
    /** Bookmarks of one book, or of all books when [book] is null. */
    data class Bookmark(val book: BookRouteRef? = null) : AppRoute
    data object About : AppRoute
    /** A null chapter index or position means the book's own reading progress. */
    data class Reader(val book: BookRouteRef, val chapterIndex: Int? = null, val chapterPos: Int? = null) : AppRoute
    data class AudioPlay(val book: BookRouteRef, val chapterIndex: Int? = null, val chapterPos: Int? = null) : AppRoute
    data class VideoPlay(val book: BookRouteRef) : AppRoute
    data class MangaReader(val book: BookRouteRef, val chapterIndex: Int? = null, val chapterPos: Int? = null) : AppRoute
    data object SourceFilterRule : AppRoute
    data class WebView(
        val url: String,
        val sourceName: String? = null,
        val sourceOrigin: String? = null,
        val sourceKey: String = "",
        val isLogin: Boolean = false,
        val headerMap: Map<String, String> = emptyMap(),
        val html: String? = null,
    ) : AppRoute
    /**
     * paragraphIndex defaults to 0 when the caller gives none.
     */
    data class ReviewList(val book: BookRouteRef, val chapter: BookChapter?, val paragraphIndex: Int = 0) : AppRoute
    data object RemoteBook : AppRoute
    data object DictRule : AppRoute
    data object RuleSub : AppRoute
    data object TxtTocRule : AppRoute
    data object ThemeConfig : AppRoute
    data object CoverConfig : AppRoute
    data object BackupConfig : AppRoute
    data object ReadRecord : AppRoute
    data object MyConfig : AppRoute
    data class ReadRss(val book: BookRouteRef) : AppRoute
    data object OtherConfig : AppRoute
    data object WelcomeConfig : AppRoute
}

/** A snapshot of a book taken when a route is built, so later edits by the caller do not leak into it. */
class BookRouteRef internal constructor(internal val book: Book)

/**
 * Returns the same Book held by the ref; no further copy is made here.
 */
fun BookRouteRef.asBook(): Book = book

/**
 * The ref's constructor is internal, so outside this module this extension is how a ref is made,
 * always wrapping copy() rather than the receiver itself.
 */
fun Book.toRouteRef(): BookRouteRef = BookRouteRef(copy())

/** The reading screen that fits the book's type. */
fun Book.toReadRoute(): AppRoute = toRouteRef().let {
    when {
        isAudio -> AppRoute.AudioPlay(it)
        isVideo -> AppRoute.VideoPlay(it)
        isImage -> AppRoute.MangaReader(it)
        isRss -> AppRoute.ReadRss(it)
        else -> AppRoute.Reader(it)
    }
}

/**
 * The four tabs of the main screen, in declaration order.
 */
enum class MainTab { HOME, BOOKSHELF, DISCOVERY, MY }

/**
 * Sealed with a single Direct case, so a when over it needs only that branch to be exhaustive.
 */
sealed interface VideoPlayTarget {
    data class Direct(val url: String, val title: String? = null) : VideoPlayTarget
}
