/*
 * Waits for fetched review counts, then patches them into the chapter that is already laid out
 * and republishes the pages. If not all fit at once, the paragraphs are patched one by one.
 */
package io.legado.app.ui.book.read

import io.legado.app.data.entities.BookChapter
import io.legado.app.ui.book.read.page.entities.TextChapterShared
import io.legado.app.ui.book.read.page.entities.tryPatchReviewCounts
import io.legado.app.ui.book.read.page.overlay.ReaderOverlays
import io.legado.app.ui.book.read.page.provider.SimpleTextMeasurer
import io.legado.app.ui.book.read.page.provider.TextMeasurer
import io.legado.app.ui.book.read.page.provider.TextMeasurerProviders
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * 加载段评条数并热修补排版。
 *
 */
internal suspend fun ReadBookViewModelShared.applyReviewCounts(deferred: Deferred<Map<Int, Int>?>, chapter: BookChapter, textChapter: TextChapterShared) {
    val counts = deferred.await() ?: return
    if (counts.isEmpty()) return
    // Drops the result if the reader has moved to another chapter while waiting. The identity
    // check also skips the patch when the current chapter object was rebuilt, even for the same
    // index.
    if (chapter.index != readBook.durChapterIndex.value) return
    if (readBook.curTextChapter.value !== textChapter) return
    // Stores the counts as an already completed deferred under syncLock, so readers of
    // reviewCountDeferred get a finished value.
    synchronized(syncLock) {
        reviewCountDeferred.put(chapter.index, CompletableDeferred(counts))
    }
    val cfg = _layoutConfig.value
    // Builds the measurers from the current layout config. When no provider is available, it uses
    // a simple measurer whose third argument is 0.2 of the size; for example, 40px text gives 8f.
    val bodyMeasurer: TextMeasurer = TextMeasurerProviders.createOrNull(cfg.textSizePx, cfg.letterSpacingPx, cfg.textFontPath, cfg.contentWeight)
        ?: SimpleTextMeasurer(cfg.textSizePx, cfg.letterSpacingPx, cfg.textSizePx * 0.2f)
    val titleMeasurer: TextMeasurer = TextMeasurerProviders.createOrNull(cfg.titleSizePx, cfg.letterSpacingPx, cfg.textFontPath, cfg.titleWeight)
        ?: SimpleTextMeasurer(cfg.titleSizePx, cfg.letterSpacingPx, cfg.titleSizePx * 0.2f)
    fun patch(map: Map<Int, Int>) = synchronized(syncLock) {
        textChapter.tryPatchReviewCounts(
            reviewCountMap = map, reviewChar = "▨",
            measurer = bodyMeasurer, titleMeasurer = titleMeasurer,
            visibleWidth = cfg.visibleWidth, paddingLeft = cfg.paddingLeft,
            paddingRight = cfg.paddingRight, viewWidth = cfg.viewWidth,
            doublePage = cfg.doublePage
        )
    }
    val hit = ReaderOverlays.search?.takeIf { it.chapterIndex == chapter.index }
    val hitAt = hit?.let { textChapter.plainOffset(it.start) }
    val patched = patch(counts)
    if (!patched) {
        // The layout keeps no room for bubbles, so a paragraph whose last line is full gets none:
        // the others are patched one by one.
        counts.forEach { (para, count) -> patch(mapOf(para to count)) }
    }
    // The search hit shown keeps to its text when bubbles went in before it.
    if (hit != null && hitAt != null) textChapter.bubbledOffset(hitAt).let {
        ReaderOverlays.search = hit.copy(start = it, endExclusive = it + hit.endExclusive - hit.start)
    }
    bumpPageContentVersion()
    synchronized(syncLock) { syncPageFlows() }
}

private fun TextChapterShared.plainOffset(pos: Int) = pages.joinToString("") { it.text }.take(pos).count { it != '▨' }

private fun TextChapterShared.bubbledOffset(plain: Int): Int {
    val t = pages.joinToString("") { it.text }
    var k = 0
    for (i in t.indices) if (t[i] != '▨') { if (k == plain) return i; k++ }
    return t.length
}

/** Counts fetched per chapter, kept for the view model's life so a relaid-out chapter gets them again. */
private val reviewCounts = java.util.WeakHashMap<ReadBookViewModelShared, HashMap<Int, Deferred<Map<Int, Int>?>>>()
internal val ReadBookViewModelShared.reviewCountDeferred
    get() = synchronized(reviewCounts) { reviewCounts.getOrPut(this) { HashMap() } }

/** Pages changed in place are drawn again. */
internal fun bumpPageContentVersion() {
    ReaderOverlays.version++
}

/** Fetches the review counts of each chapter laid out as the current one (when its source has a review rule) and shows their bubbles. */
suspend fun ReadBookViewModelShared.observeReviewCounts() {
    readBook.curTextChapter.collectLatest { tc ->
        if (tc == null || tc.reviewCountApplied || tc.pages.firstOrNull()?.isMsgPage != false) return@collectLatest
        val src = bookSource.value?.takeIf { !it.ruleReview?.reviewUrl.isNullOrBlank() } ?: return@collectLatest
        val b = book.value ?: return@collectLatest
        val d = synchronized(syncLock) {
            reviewCountDeferred.getOrPut(tc.chapterIndex) { scope.async { fetchReviewCount(src, b, tc.chapter) } }
        }
        applyReviewCounts(d, tc.chapter, tc)
    }
}

/** A posted review changes [chapter]'s counts: they are fetched again, at once where a reader shows that chapter. */
fun refreshReviewCounts(chapter: BookChapter) = synchronized(reviewCounts) { reviewCounts.keys.toList() }.forEach { vm ->
    if (vm.book.value?.bookUrl != chapter.bookUrl) return@forEach
    synchronized(vm.syncLock) { vm.reviewCountDeferred.remove(chapter.index) }
    val tc = vm.readBook.curTextChapter.value?.takeIf { it.chapterIndex == chapter.index } ?: return@forEach
    val src = vm.bookSource.value ?: return@forEach
    val b = vm.book.value ?: return@forEach
    val d = synchronized(vm.syncLock) { vm.reviewCountDeferred.getOrPut(tc.chapterIndex) { vm.scope.async { fetchReviewCount(src, b, tc.chapter) } } }
    vm.scope.launch { vm.applyReviewCounts(d, tc.chapter, tc) }
}
