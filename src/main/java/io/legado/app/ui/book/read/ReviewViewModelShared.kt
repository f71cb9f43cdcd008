/*
 * One page of paragraph reviews (or of one review's replies) read through the book source's review
 * rule. URL rules may hold {{paragraph}}, {{reviewId}} (the parent or the review acted on) and
 * {{sort}} besides the engine's {{page}}, {{key}} (the posted text) and {{chapter.url}}; the list
 * answers a JSON array of reviews or {"total": n, "reviews": [...]}, whose fields contentRule,
 * avatarRule and postTimeRule may pick instead.
 */
package io.legado.app.ui.book.read

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.Review
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.toast.Toasters
import io.legado.app.model.analyzeRule.AnalyzeRule
import io.legado.app.model.analyzeRule.AnalyzeUrlCore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Supplies the user-facing strings and toast used by ReviewViewModelShared. Each error reaches the
 * user as a toast.
 */
object SharedUiReviewPlatform : ReviewPlatform {
    override fun toastOnUi(msg: String) = Toasters.get().toast(msg)
    override fun noCurrentBook() = "No book open"
    override fun noSource() = "The book's source is missing"
    override fun loadFailed(cause: String) = "Loading reviews failed: $cause"
    override fun operationFailed(cause: String) = "Failed: $cause"
    override fun noActionRule() = "The source has no rule for this"
}

/**
 * The setters below must be called before load or any action, because request reads book, chapter,
 * paragraph and replyId at call time. Results arrive through the public flows.
 */
class ReviewViewModelShared(private val scope: CoroutineScope, private val platform: ReviewPlatform) {
    /**
     * Its message is shown as-is. Any other exception is wrapped by loadFailed or operationFailed.
     */
    private class Fail(msg: String) : Exception(msg)

    private var book: Book? = null
    private var chapter: BookChapter? = null
    private var paragraph = 0
    private var replyId: String? = null
    /**
     * The last page fetched successfully. loadMore asks for page + 1.
     */
    private var page = 1

    private val _reviews = MutableStateFlow<List<Review>>(emptyList())
    val reviews: StateFlow<List<Review>> = _reviews
    val loading = MutableStateFlow(false)
    val hasMore = MutableStateFlow(true)
    /**
     * The current sort value, filled into {{sort}}.
     */
    val sortState = MutableStateFlow(0)
    val votedIds = MutableStateFlow<Set<String>>(emptySet())
    val votedDownIds = MutableStateFlow<Set<String>>(emptySet())
    val expandedKeys = MutableStateFlow<Set<String>>(emptySet())
    val totalCount = MutableStateFlow<String?>(null)

    fun setBook(b: Book) { book = b }
    fun setChapter(c: BookChapter?) { chapter = c }
    fun setParagraphIndex(i: Int) { paragraph = i }
    fun setReplyReviewId(id: String?) { replyId = id }
    fun setParentReview(r: Review?) = Unit

    /** Shows [r]'s vote as cast in an earlier list. */
    fun seedVote(r: Review) {
        // upVotes and downVotes live in the companion, so a vote cast in one instance shows as
        // cast in any later one in the same process.
        if (r.id in upVotes) votedIds.update { it + r.id }
        if (r.id in downVotes) votedDownIds.update { it + r.id }
    }

    fun load() = fetch(1)

    fun loadMore() {
        // Skips the call while a fetch is running, or once a page came back empty or failed.
        if (!loading.value && hasMore.value) fetch(page + 1)
    }

    fun changeSort(sort: Int) {
        // Choosing the current sort does nothing. A new sort reloads from page 1, which replaces
        // the list.
        if (sort == sortState.value) return
        sortState.value = sort
        load()
    }

    fun toggleExpand(key: String) = expandedKeys.update { if (key in it) it - key else it + key }

    fun voteUp(r: Review) = vote(r, true)
    fun voteDown(r: Review) = vote(r, false)

    /**
     * Sends deleteUrl with the review's id. Only on success is the review removed locally and
     * onDone called.
     */
    fun delete(r: Review, onDone: () -> Unit) = act({ it.deleteUrl }, r.id) {
        _reviews.update { l -> l.filter { it.id != r.id } }
        onDone()
    }

    /** Posts [text] as a review of the paragraph, or as a reply to [replyToId] (else to this list's parent). */
    fun reply(text: String, replyToId: String?, onDone: () -> Unit) {
        // With no target, the text is posted as a top-level review through postReviewUrl.
        // Otherwise it goes through postQuoteUrl with {{reviewId}} set to the target, and the text
        // travels as key.
        val target = replyToId ?: replyId
        act({ if (target == null) it.postReviewUrl else it.postQuoteUrl }, target, text) {
            chapter?.let(::refreshReviewCounts)
            // onDone bumps a shown review's count in place; after the reload, so the new list still differs from the shown one
            fetch(1, onDone)
        }
    }

    private fun vote(r: Review, up: Boolean) {
        val mine = if (up) votedIds else votedDownIds
        // Repeating the same vote sends nothing. Voting the other way is allowed and moves the id
        // between the two sets.
        if (r.id in mine.value) return
        act({ if (up) it.voteUpUrl else it.voteDownUrl }, r.id) {
            (if (up) upVotes else downVotes).add(r.id)
            (if (up) downVotes else upVotes).remove(r.id)
            mine.update { it + r.id }
            (if (up) votedDownIds else votedIds).update { it - r.id }
            // Only voteUpCount moves, up by 1 or down by 1. For example, 10 becomes 11 after
            // voting up and back to 10 after then voting down.
            val d = if (up) 1 else -1
            _reviews.update { l -> l.map { if (it.id == r.id) it.copy(voteUpCount = it.voteUpCount + d) else it } }
        }
    }

    private fun fetch(p: Int, then: () -> Unit = {}) {
        // Set before launching, so a loadMore arriving before the coroutine runs is already
        // blocked.
        loading.value = true
        scope.launch {
            try {
                val (src, b) = target()
                val rule = src.ruleReview
                // The list always uses reviewQuoteUrl, with {{reviewId}} set to replyId or empty,
                // no key, and page p.
                val json = AnalyzeRule.parseJson(request(src, b, rule?.reviewQuoteUrl, replyId, null, p))
                // Accepts a bare array, or an object whose "reviews" or else "list" holds one.
                // Anything else yields an empty page.
                val items = (json as? List<*>) ?: ((json as? Map<*, *>)?.let { it["reviews"] ?: it["list"] } as? List<*>).orEmpty()
                val list = items.filterIsInstance<Map<*, *>>().map { m ->
                    fun s(k: String) = m[k]?.toString()
                    // Parses through Double, so "12" and "12.0" both give 12. Missing or
                    // non-numeric values give 0.
                    fun n(k: String) = s(k)?.toDoubleOrNull()?.toInt() ?: 0
                    val r = AnalyzeRule(b, src).setContent(m)
                    // Uses a non-blank source rule evaluated against this entry, otherwise the raw
                    // field of the same name.
                    fun pick(ruleStr: String?, k: String) = ruleStr?.takeIf { it.isNotBlank() }?.let { r.getString(it) } ?: s(k)
                    Review(s("id").orEmpty(), s("userName").orEmpty(), pick(rule?.avatarRule, "avatar"), pick(rule?.contentRule, "content").orEmpty(),
                        (m["images"] as? List<*>).orEmpty().map { it.toString() }, pick(rule?.postTimeRule, "postTime"), n("voteUpCount"), n("replyCount"))
                }
                page = p
                // Page 1 replaces the list and later pages append to it. An empty page sets
                // hasMore to false and ends paging.
                _reviews.value = if (p == 1) list else _reviews.value + list
                hasMore.value = list.isNotEmpty()
                // A total of "120.0" becomes "120". A non-numeric total is kept verbatim, and
                // without a total it is null.
                totalCount.value = (json as? Map<*, *>)?.get("total")?.toString()?.let { it.toDoubleOrNull()?.toInt()?.toString() ?: it }
                then()
            } catch (e: CancellationException) {
                // Rethrown so cancelling the scope is not reported as a load failure.
                throw e
            } catch (e: Exception) {
                // A failure also stops paging until load is called again.
                hasMore.value = false
                platform.toastOnUi(if (e is Fail) e.message.orEmpty() else platform.loadFailed(e.localizedMessage ?: e.toString()))
            } finally {
                loading.value = false
            }
        }
    }

    /**
     * Sends one mutating request and ignores the response body. onOk runs only if the request did
     * not throw.
     */
    private fun act(rule: (io.legado.app.data.entities.rule.ReviewRule) -> String?, reviewId: String?, key: String? = null, onOk: () -> Unit) {
        scope.launch {
            try {
                val (src, b) = target()
                // No review rule, or a blank URL for this action, fails with noActionRule.
                request(src, b, src.ruleReview?.let(rule), reviewId, key, null)
                onOk()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                platform.toastOnUi(if (e is Fail) e.message.orEmpty() else platform.operationFailed(e.localizedMessage ?: e.toString()))
            }
        }
    }

    private suspend fun target(): Pair<BookSource, Book> {
        val b = book ?: throw Fail(platform.noCurrentBook())
        // Looks up the book's source by its origin on the IO dispatcher. A missing source fails
        // with noSource.
        val src = withContext(ioDispatcher) { AppDbProviders.get().bookSourceDao.getBookSource(b.origin) } ?: throw Fail(platform.noSource())
        return src to b
    }

    private suspend fun request(src: BookSource, b: Book, rule: String?, reviewId: String?, key: String?, p: Int?): String {
        val url = rule?.takeIf { it.isNotBlank() } ?: throw Fail(platform.noActionRule())
        // Placeholders are replaced as plain text. A null reviewId becomes an empty string.
        val filled = url.replace("{{paragraph}}", paragraph.toString()).replace("{{reviewId}}", reviewId.orEmpty())
            .replace("{{sort}}", sortState.value.toString())
        return withContext(ioDispatcher) {
            AnalyzeUrlCore(filled, key, p, chapter?.url, src, b, chapter).getStrResponseAwait().body
        }
    }

    companion object {
        /**
         * Process-wide records of votes cast through voteUp and voteDown, held in synchronized
         * sets.
         */
        private val upVotes = java.util.Collections.synchronizedSet(HashSet<String>())
        private val downVotes = java.util.Collections.synchronizedSet(HashSet<String>())
    }
}

/** Opens the reviews of the paragraph whose bubble is at ([x], [y]) on the current page; false when there is none. */
fun ReadBookViewModelShared.openReviewAt(x: Float, y: Float): Boolean {
    val page = pageWindow.cur ?: return false
    // Hit test: the first line whose vertical bounds contain y, then the first ReviewColumn on it
    // whose horizontal span contains x, with edges inclusive.
    val bubble = page.lines.firstOrNull { y >= it.lineTop && y <= it.lineBottom }?.columns
        ?.firstOrNull { it is io.legado.app.ui.book.read.page.entities.column.ReviewColumn && x >= it.start && x <= it.end }
        as? io.legado.app.ui.book.read.page.entities.column.ReviewColumn ?: return false
    val b = book.value ?: return false
    // The chapter is null when the page's chapterIndex is outside the loaded chapter list.
    io.legado.app.ui.root.PlatformCapabilityProviders.get().showReviewListDialog(b, readBook.chapterListValue?.getOrNull(page.chapterIndex), bubble.paraNum)
    return true
}
