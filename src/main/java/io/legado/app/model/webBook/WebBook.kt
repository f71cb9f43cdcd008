/*
 * Reads a web book through its source's rules: search and explore lists, book info, table of
 * contents (following next-page links) and chapter text, plus paragraph review counts.
 * Every call fetches over the shared client and throws with a readable message when a step fails.
 */
package io.legado.app.model.webBook

import com.fleeksoft.ksoup.parser.Parser
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.SearchBook
import io.legado.app.data.entities.rule.BookListRule
import io.legado.app.exception.NoStackTraceException
import io.legado.app.help.book.BookType
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.source.SearchBookFilter
import io.legado.app.model.analyzeRule.AnalyzeRule
import io.legado.app.model.analyzeRule.AnalyzeUrlCore
import io.legado.app.model.analyzeRule.StrResponse
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object WebBook {
    /**
     * Page cap for following next-page links, used both by the table of contents walk and by the
     * chapter text walk.
     */
    private const val MAX_PAGES = 50

    /**
     * Maps the source's numeric type to a BookType flag. Any value other than 1 to 4 is treated as
     * text.
     */
    private val BookSource.bookType
        get() = when (bookSourceType) {
            1 -> BookType.audio
            2 -> BookType.image
            3 -> BookType.webFile
            4 -> BookType.video
            else -> BookType.text
        }

    /**
     * Every request goes through here. baseUrl falls back to the source URL so that relative rule
     * URLs resolve against the site. Each response is passed to Debug.onFetched under the source
     * key.
     */
    private suspend fun fetch(source: BookSource, url: String, baseUrl: String? = null, key: String? = null,
                              page: Int? = null, book: Any? = null, chapter: BookChapter? = null): StrResponse =
        AnalyzeUrlCore(url, key, page, baseUrl ?: source.bookSourceUrl, source, book, chapter = chapter).getStrResponseAwait()
            .also { io.legado.app.model.Debug.onFetched(source.key, it) }

    /**
     * Throws when the search URL is blank. Results pass through SearchBookFilter, keyed by the
     * source URL, before they are returned.
     */
    suspend fun searchBook(source: BookSource, key: String, page: Int = 1): List<SearchBook> = withContext(ioDispatcher) {
        val url = source.searchUrl?.takeIf { it.isNotBlank() } ?: throw NoStackTraceException("${source.bookSourceName}: 搜索地址为空")
        val res = fetch(source, url, key = key, page = page)
        val rule = source.ruleSearch
        val pattern = source.bookUrlPattern?.takeIf { it.isNotBlank() }?.toRegex()
        // When the response URL matches the source's bookUrlPattern, the info rule fills a Book
        // and its fields are copied into a single SearchBook. Otherwise the search list rule
        // applies, and a source with no search rule yields an empty list.
        val books = if (pattern != null && pattern.matches(res.url)) {
            // the site answered with a book page: one result
            val book = Book(bookUrl = res.url, origin = source.bookSourceUrl, originName = source.bookSourceName)
            parseInfo(source, book, res)
            listOf(SearchBook(bookUrl = book.bookUrl, origin = book.origin, originName = book.originName, type = source.bookType,
                name = book.name, author = book.author, kind = book.kind, coverUrl = book.coverUrl, intro = book.intro,
                wordCount = book.wordCount, latestChapterTitle = book.latestChapterTitle, tocUrl = book.tocUrl,
                originOrder = source.customOrder))
        } else if (rule == null) emptyList() else parseList(source, rule, res)
        SearchBookFilter.filter(source.bookSourceUrl, books)
    }

    /**
     * Uses the explore rule when its bookList is set, else falls back to the search rule. It
     * throws only when neither rule is available.
     */
    suspend fun exploreBook(source: BookSource, url: String, page: Int = 1): List<SearchBook> = withContext(ioDispatcher) {
        val rule: BookListRule = source.ruleExplore?.takeIf { !it.bookList.isNullOrBlank() } ?: source.ruleSearch
            ?: throw NoStackTraceException("${source.bookSourceName}: 发现规则为空")
        SearchBookFilter.filter(source.bookSourceUrl, parseList(source, rule, fetch(source, url, page = page)))
    }

    /**
     * A list rule starting with "-" has that prefix removed and the found elements reversed. Each
     * element is read in its own AnalyzeRule against the page URL. Items with an empty trimmed
     * name are dropped, and duplicates by bookUrl keep the first one.
     */
    private fun parseList(source: BookSource, rule: BookListRule, res: StrResponse): List<SearchBook> {
        val listRule = rule.bookList?.takeIf { it.isNotBlank() } ?: throw NoStackTraceException("${source.bookSourceName}: 书籍列表规则为空")
        val ar = AnalyzeRule(null, source).setContent(res.body, res.url)
        val items = ar.getElements(listRule.removePrefix("-")).let { if (listRule.startsWith("-")) it.reversed() else it }
        return items.mapNotNull { item ->
            val sb = SearchBook(origin = source.bookSourceUrl, originName = source.bookSourceName, type = source.bookType,
                originOrder = source.customOrder)
            val r = AnalyzeRule(sb, source).setContent(item, res.url)
            sb.name = r.getString(rule.name).trim()
            if (sb.name.isEmpty()) return@mapNotNull null
            sb.author = r.getString(rule.author).trim()
            sb.kind = r.getStringList(rule.kind).joinToString(",").ifEmpty { null }
            sb.intro = r.getString(rule.intro).ifEmpty { null }
            sb.latestChapterTitle = r.getString(rule.lastChapter).ifEmpty { null }
            sb.wordCount = r.getString(rule.wordCount).ifEmpty { null }
            // The cover rule is only evaluated when present. Empty results become null, like the
            // other optional fields.
            sb.coverUrl = rule.coverUrl?.let { r.getString(it, isUrl = true) }?.ifEmpty { null }
            // An empty book URL falls back to the list page's own URL, so several such items
            // collapse into one in distinctBy below.
            sb.bookUrl = r.getString(rule.bookUrl, isUrl = true).ifEmpty { res.url }
            sb
        }.distinctBy { it.bookUrl }
    }

    /**
     * Stamps the source onto the book, fetches bookUrl and fills the same Book object in place,
     * which is also the return value.
     */
    suspend fun getBookInfo(source: BookSource, book: Book, canReName: Boolean = true): Book = withContext(ioDispatcher) {
        book.origin = source.bookSourceUrl
        book.originName = source.bookSourceName
        // The source's type is added only when none of the five content flags is set. For example,
        // type 0 becomes source.bookType, while a book already flagged audio keeps its type even
        // under an image source.
        if (book.type and (BookType.text or BookType.audio or BookType.image or BookType.webFile or BookType.video) == 0) {
            book.type = book.type or source.bookType
        }
        parseInfo(source, book, fetch(source, book.bookUrl, book = book), canReName)
        book
    }

    /**
     * A field is set only when its rule yields non-empty text, so an empty result never erases
     * data already on the book. With canReName false, name and author are written only while they
     * are still empty.
     */
    private fun parseInfo(source: BookSource, book: Book, res: StrResponse, canReName: Boolean = true) {
        val rule = source.ruleBookInfo ?: throw NoStackTraceException("${source.bookSourceName}: 详情规则为空")
        val r = AnalyzeRule(book, source).setContent(res.body, res.url)
        // An init rule narrows the content to its first matched element. If it matches nothing,
        // the whole page is kept.
        rule.init?.takeIf { it.isNotBlank() }?.let { init -> r.getElements(init).firstOrNull()?.let { r.setContent(it) } }
        r.getString(rule.name).trim().takeIf { it.isNotEmpty() && (canReName || book.name.isEmpty()) }?.let { book.name = it }
        r.getString(rule.author).trim().takeIf { it.isNotEmpty() && (canReName || book.author.isEmpty()) }?.let { book.author = it }
        r.getStringList(rule.kind).joinToString(",").takeIf { it.isNotEmpty() }?.let { book.kind = it }
        r.getString(rule.wordCount).takeIf { it.isNotEmpty() }?.let { book.wordCount = it }
        r.getString(rule.lastChapter).takeIf { it.isNotEmpty() }?.let { book.latestChapterTitle = it }
        // The intro goes through htmlToText, so it is stored as plain lines rather than HTML.
        r.getString(rule.intro).takeIf { it.isNotEmpty() }?.let { book.intro = htmlToText(it) }
        rule.coverUrl?.let { r.getString(it, isUrl = true) }?.takeIf { it.isNotEmpty() }?.let { book.coverUrl = it }
        // tocUrl is always overwritten: with the rule's value, or with the info page's URL when
        // the rule is missing or its result is empty.
        book.tocUrl = rule.tocUrl?.let { r.getString(it, isUrl = true) }?.takeIf { it.isNotEmpty() } ?: res.url
        // Throws when the book still has no name after parsing. The message includes the source
        // name and the page URL.
        if (book.name.isEmpty()) throw NoStackTraceException("${source.bookSourceName}: 书名为空 ${res.url}")
    }

    /** The book behind a URL, read with the enabled source whose URL pattern or host matches it. */
    suspend fun getBookInfoByUrlAwait(bookUrl: String): Book = withContext(ioDispatcher) {
        // A URL that does not parse has a null host, so only a pattern match can find its source.
        val host = bookUrl.toHttpUrlOrNull()?.host
        // Sources are tried in DAO order and the first enabled match wins. A non-blank
        // bookUrlPattern decides on its own, and an invalid regex counts as no match. Only sources
        // without a pattern compare hosts, with everything from "#" on dropped from the source URL
        // first.
        val source = AppDbProviders.get().bookSourceDao.all().firstOrNull { s ->
            s.enabled && (s.bookUrlPattern?.takeIf { it.isNotBlank() }?.let { p -> runCatching { p.toRegex().matches(bookUrl) }.getOrDefault(false) }
                ?: (host != null && s.bookSourceUrl.substringBefore('#').toHttpUrlOrNull()?.host == host))
        } ?: throw NoStackTraceException("未找到匹配的书源: $bookUrl")
        getBookInfo(source, Book(bookUrl = bookUrl))
    }

    /**
     * Walks TOC pages round by round. Each round fetches the URLs not yet visited, appends their
     * chapters in page order and gathers next-page links for the next round. A new round starts
     * only while fewer than MAX_PAGES URLs have been visited.
     */
    suspend fun getChapterList(source: BookSource, book: Book): List<BookChapter> = withContext(ioDispatcher) {
        val rule = source.ruleToc ?: throw NoStackTraceException("${source.bookSourceName}: 目录规则为空")
        val listRule = rule.chapterList?.takeIf { it.isNotBlank() } ?: throw NoStackTraceException("${source.bookSourceName}: 目录列表规则为空")
        val chapters = ArrayList<BookChapter>()
        val visited = HashSet<String>()
        var urls = listOf(book.tocUrl.ifEmpty { book.bookUrl })
        while (urls.isNotEmpty() && visited.size < MAX_PAGES) {
            val next = ArrayList<String>()
            // visited.add returns false for a URL already seen, so pages that link back to each
            // other are each fetched once.
            for (url in urls.filter { visited.add(it) }) {
                val res = fetch(source, url, book = book)
                val r = AnalyzeRule(book, source).setContent(res.body, res.url)
                val items = r.getElements(listRule.removePrefix("-")).let { if (listRule.startsWith("-")) it.reversed() else it }
                items.forEach { item ->
                    val cr = AnalyzeRule(book, source).setContent(item, res.url)
                    val c = BookChapter(title = cr.getString(rule.chapterName).trim(), bookUrl = book.bookUrl, baseUrl = res.url)
                    c.isVolume = cr.getString(rule.isVolume).isTruthy()
                    // A volume without a URL gets its title plus the count of chapters collected
                    // so far. For example, "Part" after 12 chapters becomes "Part12", which keeps
                    // volume URLs distinct for distinctBy, and getContent recognises it by the
                    // title prefix. Other chapters without a URL fall back to the page URL.
                    c.url = cr.getString(rule.chapterUrl, isUrl = true).ifEmpty { if (c.isVolume) c.title + chapters.size else res.url }
                    c.isVip = cr.getString(rule.isVip).isTruthy()
                    c.isPay = cr.getString(rule.isPay).isTruthy()
                    c.tag = cr.getString(rule.updateTime).ifEmpty { null }
                    // All rules are evaluated before this check, but a chapter whose trimmed title
                    // is empty is not kept.
                    if (c.title.isNotEmpty()) chapters += c
                }
                // A next link equal to the current page is skipped here. Links already visited are
                // filtered out in the next round.
                next += r.getStringList(rule.nextTocUrl, isUrl = true).filter { it != res.url }
            }
            urls = next
        }
        // Throws when no chapter was collected from any page.
        if (chapters.isEmpty()) throw NoStackTraceException("${book.name}: 目录为空")
        // Duplicates by URL keep the first occurrence, and indexes are then renumbered from 0. Two
        // chapters that both fell back to the same page URL therefore leave only one.
        val list = chapters.distinctBy { it.url }.onEachIndexed { i, c -> c.index = i }
        // The book's chapter count, latest title and update time are written in place from the
        // final list.
        book.totalChapterNum = list.size
        book.latestChapterTitle = list.last().title
        book.latestChapterTime = System.currentTimeMillis()
        list
    }

    /**
     * Joins the chapter's text across its next-page links. nextChapterUrl stops the walk from
     * following a link that leads into the following chapter.
     */
    suspend fun getContent(source: BookSource, book: Book, chapter: BookChapter, nextChapterUrl: String? = null): String =
        withContext(ioDispatcher) {
            // A volume whose URL was built from its title in getChapterList has no text. It
            // returns an empty string without making a request.
            if (chapter.isVolume && chapter.url.startsWith(chapter.title)) return@withContext ""
            val rule = source.ruleContent ?: throw NoStackTraceException("${source.bookSourceName}: 正文规则为空")
            val parts = ArrayList<String>()
            val visited = HashSet<String>()
            var url: String? = chapter.url
            // visited.add fails on a repeated URL, and the size check allows at most MAX_PAGES
            // fetched pages.
            while (url != null && visited.add(url) && visited.size <= MAX_PAGES) {
                // Relative URLs resolve against the chapter's baseUrl, which is the TOC page it
                // came from, or against the book's tocUrl when that is empty.
                val res = fetch(source, url, chapter.baseUrl.ifEmpty { book.tocUrl }, book = book, chapter = chapter)
                val r = AnalyzeRule(book, source).setContent(res.body, res.url).also { it.chapter = chapter }
                parts += htmlToText(r.getString(rule.content), r::absoluteUrl)
                // Only the first page's title rule can rename the chapter.
                if (visited.size == 1) r.getString(rule.title).trim().takeIf { it.isNotEmpty() }?.let { chapter.title = it }
                // Takes the first link that is not this page, not the next chapter and not already
                // visited. A null result ends the loop.
                url = r.getStringList(rule.nextContentUrl, isUrl = true)
                    .firstOrNull { it != res.url && it != nextChapterUrl && it !in visited }
            }
            var text = parts.joinToString("\n")
            // replaceRegex has the form ##pattern##replacement, and a missing replacement deletes
            // the matches. For example, "##ad" removes every "ad". If compiling or replacing
            // fails, the text is left unchanged.
            rule.replaceRegex?.takeIf { it.isNotBlank() }?.let { rr ->
                val segs = rr.removePrefix("##").split("##")
                text = runCatching { text.replace(Regex(segs[0]), segs.getOrElse(1) { "" }) }.getOrDefault(text)
            }
            // Throws when the joined and replaced text is blank.
            text.ifBlank { throw NoStackTraceException("${chapter.title}: 正文为空") }
        }

    /** Paragraph number (0 title, 1 first paragraph) to review count, read from the review rule's reviewUrl (a JSON object). */
    suspend fun getReviewCountAwait(source: BookSource, book: Book, chapter: BookChapter): Result<Map<Int, Int>> = runCatching {
        withContext(ioDispatcher) {
            // A source with no review URL gives an empty map, not a failure. The request resolves
            // against the chapter URL.
            val url = source.ruleReview?.reviewUrl?.takeIf { it.isNotBlank() } ?: return@withContext emptyMap()
            val res = fetch(source, url, chapter.url, book = book, chapter = chapter)
            (AnalyzeRule.parseJson(res.body) as? Map<*, *>).orEmpty().entries.mapNotNull { (k, v) ->
                val n = k.toString().toIntOrNull() ?: return@mapNotNull null
                // JSON that is not an object gives an empty map. Keys that are not integers and
                // values that are not numeric are skipped. Values are read as doubles and
                // truncated, so "3.0" becomes 3.
                n to (v.toString().toDoubleOrNull()?.toInt() ?: return@mapNotNull null)
            }.toMap()
        }
    }

    /**
     * Blank text, "false", "null" (in any case) and "0" are false. Any other text is true, for
     * example "1" or "VIP".
     */
    private fun String.isTruthy() = isNotBlank() && !equals("false", true) && this != "0" && !equals("null", true)

    /** Content HTML to plain paragraphs, one a line; images stay as `<img src="...">` lines. */
    private fun htmlToText(html: String, absoluteUrl: (String) -> String = { it }): String {
        // Text with no tags or entities is only split into trimmed lines, with empty lines
        // dropped.
        if ('<' !in html && '&' !in html) return html.lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")
        // Block and break tags become newlines. Each img becomes a bare src tag on its own line,
        // with the URL made absolute. All other tags are removed. Entities are decoded last, so
        // text written as &lt;b&gt; comes out as <b>.
        val s = html.replace(Regex("(?i)<(br|/p|/div|p|div|h\\d|/h\\d)\\b[^>]*>"), "\n")
            .replace(Regex("(?i)<img[^>]*?src=[\"']([^\"']+)[\"'][^>]*>")) { "\n<img src=\"${absoluteUrl(it.groupValues[1])}\">\n" }
            .replace(Regex("(?i)<(?!img )[^>]+>"), "")
        return Parser.unescapeEntities(s, false).lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")
    }
}
