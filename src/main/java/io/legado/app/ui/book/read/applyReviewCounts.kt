/*
 * Waits for fetched review counts, then tries to patch them into the chapter that is already laid
 * out. If the patch works, it updates the cache and republishes the pages. If not, it starts a
 * guarded relayout or reload and then loads the neighbour chapters.
 */
package io.legado.app.ui.book.read

import io.legado.app.data.entities.BookChapter
import io.legado.app.ui.book.read.page.entities.TextChapterShared
import io.legado.app.ui.book.read.page.entities.tryPatchReviewCounts
import io.legado.app.ui.book.read.page.provider.SimpleTextMeasurer
import io.legado.app.ui.book.read.page.provider.TextMeasurer
import io.legado.app.ui.book.read.page.provider.TextMeasurerProviders
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/**
 * 加载段评条数并热修补排版。
 *
 * 无法热修补时通过 [loadGuard] 重新排版，防止重复 reload。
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
    val patched = tryPatchReviewCounts(
        chapter = textChapter, counts = counts, marker = "▨",
        bodyMeasurer = bodyMeasurer, titleMeasurer = titleMeasurer,
        visibleWidth = cfg.visibleWidth, paddingLeft = cfg.paddingLeft,
        paddingRight = cfg.paddingRight, viewWidth = cfg.viewWidth,
        doublePage = cfg.doublePage
    )
    if (patched) {
        // Updates the cache copy only if one exists, so a later relayout from the cache keeps the
        // counts.
        processedContentCache.get(chapter.index)?.let { pc ->
            val newPc = pc.copy(reviewCounts = counts)
            processedContentCache.put(chapter.index, newPc)
        }
        bumpPageContentVersion()
        syncPageFlows()
    } else {
        // Keying loadGuard by chapter index stops repeated reloads of the same chapter.
        loadGuard.launch(chapter.index) {
            val cached = processedContentCache.get(chapter.index)
            if (cached != null) {
                val newPC = cached.copy(reviewCounts = counts)
                processedContentCache.put(chapter.index, newPC)
                relayoutFromCache(chapter.index, newPC, true)
            } else {
                loadContent(chapter.index, resetPageOffset = true)
            }
        }
        // Neighbour chapters are loaded only on this fallback path, never after a successful
        // patch.
        loadNeighborChapters(chapter.index)
    }
}
