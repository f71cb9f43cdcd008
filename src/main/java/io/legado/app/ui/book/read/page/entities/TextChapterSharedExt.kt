/*
 * Adds review-count bubbles to a chapter that is already laid out, changing it in place instead of
 * laying it out again. It first finds each paragraph's ending line, with the title counted as
 * paragraph 0. It then checks and measures every paragraph that has a positive count, and returns
 * false before changing anything if any check fails. Only after all checks pass does it update
 * counts, append new bubbles and shift the positions of the lines that follow.
 */
package io.legado.app.ui.book.read.page.entities

import io.legado.app.ui.book.read.page.entities.column.ReviewColumn
import io.legado.app.ui.book.read.page.provider.TextMeasurer

fun TextChapterShared.tryPatchReviewCounts(
    reviewCountMap: Map<Int, Int>,
    reviewChar: String,
    measurer: TextMeasurer?,
    titleMeasurer: TextMeasurer?,
    visibleWidth: Int,
    paddingLeft: Int,
    paddingRight: Int,
    viewWidth: Int,
    doublePage: Boolean
): Boolean {
    // Counts of zero or below are dropped; if none remain there is nothing to draw, so the patch
    // counts as applied.
    val effectiveCounts = reviewCountMap.filterValues { it > 0 }
    if (effectiveCounts.isEmpty()) {
        reviewCountApplied = true
        return true
    }
    // Returning false here leaves the chapter untouched, so the caller can fall back.
    if (visibleWidth <= 0 || pages.isEmpty()) {
        return false
    }

    // 定位每个段落/章名的目标行（章名段落号为 0）
    val paraLines = LinkedHashMap<Int, TextLine>()
    for (page in pages) {
        for (line in page.lines) {
            if (line.isTitle && line.isParagraphEnd) {
                paraLines[0] = line
            } else if (line.paragraphNum > 0 && line.isParagraphEnd) {
                paraLines[line.paragraphNum] = line
            }
        }
    }

    // 逐段落校验 + 测量，发现越界立即放弃整次 patch
    val pending = LinkedHashMap<Int, PendingReviewBubble>()
    for ((paragraphNum, count) in effectiveCounts) {
        // A counted paragraph with no ending line on any page fails the whole patch.
        val line = paraLines[paragraphNum] ?: return false
        val page = line.textPage
        val existing = line.columns.firstOrNull { it is ReviewColumn } as? ReviewColumn
        // An existing bubble needs no width or text check, because only its count changes later.
        if (existing != null) {
            pending[paragraphNum] = PendingReviewBubble(line, count, 0f, existing)
            continue
        }
        if (line.exceed) {
            // 行已超出，放弃 patch
            return false
        }
        // 安全校验：原文 slice 连续
        if (!page.text.regionMatches(
                line.pagePosition,
                line.text,
                0,
                line.text.length
            )
        ) {
            return false
        }
        val lineMeasurer = if (line.isTitle) titleMeasurer else measurer
        if (lineMeasurer == null) return false
        val bubbleWidth = lineMeasurer.measureWidth(reviewChar)
        // In double-page mode, lines that are not left lines end at viewWidth - paddingRight; all
        // other lines end at paddingLeft + visibleWidth. For example, with paddingLeft 20 and
        // visibleWidth 300, a line ending at 310 fits a 10-wide bubble but not an 11-wide one.
        val lineMaxEnd = if (doublePage && !line.leftLine) {
            (viewWidth - paddingRight).toFloat()
        } else {
            (paddingLeft + visibleWidth).toFloat()
        }
        if (line.lineEnd + bubbleWidth > lineMaxEnd) {
            return false
        }
        pending[paragraphNum] = PendingReviewBubble(line, count, bubbleWidth, null)
    }

    // 位移全部行 → 已有气泡只更新 count；无气泡段落插入气泡列 + reviewChar 到 text/textPage.text
    var deltaChar = 0
    for (page in pages) {
        // deltaChar builds up across the whole chapter, while charPosDelta resets on each page
        // because pagePosition is page-relative.
        var charPosDelta = 0
        for (line in page.lines) {
            line.chapterPosition += deltaChar
            line.pagePosition += charPosDelta
            val paragraphNum = if (line.isTitle) 0 else line.paragraphNum
            val info = pending[paragraphNum] ?: continue
            // The identity check skips the other lines of the same paragraph, so only the stored
            // ending line gets the bubble.
            if (info.line !== line) continue
            val existing = info.existing
            if (existing != null) {
                existing.count = info.count
                continue
            }
            val start = line.lineEnd
            line.addColumn(ReviewColumn(start, start + info.bubbleWidth, paragraphNum, info.count))
            // Positions are already shifted above, so only later lines move by reviewChar.length.
            val insertAt = line.pagePosition + line.text.length
            page.text = page.text.substring(0, insertAt) + reviewChar + page.text.substring(insertAt)
            line.text += reviewChar
            deltaChar += reviewChar.length
            charPosDelta += reviewChar.length
        }
    }
    reviewCountApplied = true
    return true
}
