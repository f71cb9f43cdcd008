/*
 * Puts new review counts into the cached processed content and relays out from that copy, so no
 * fetch is needed when a cache entry exists.
 */
package io.legado.app.ui.book.read

import io.legado.app.data.entities.BookChapter

/**
 * 段评条数无法热修补时的重排：有缓存则按新条数重排，否则重新加载章节。
 */
internal suspend fun ReadBookViewModelShared.scheduleReviewRelayoutReload(chapter: BookChapter, map: Map<Int, Int>) {
    val cachedContent = processedContentCache.get(chapter.index)
    if (cachedContent != null) {
        val newPC = cachedContent.copy(
            reviewCounts = map
        )
        processedContentCache.put(chapter.index, newPC)
        relayoutFromCache(chapter.index, newPC, true)
    } else {
        // With no cache entry, falls back to a full load that resets the page offset.
        loadContent(chapter.index, resetPageOffset = true)
    }
}
