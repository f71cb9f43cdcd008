/*
 * After 5 s, turns autoScroll back on and scrolls to the current line's center. It returns at once
 * if already auto-scrolling, dragging, or tick is zero.
 */
package io.legado.app.ui.book.audio

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * 非自动滚动且未拖动时，等待 5 秒后自动回到当前播放行。
 */
suspend fun autoScrollBack(
    tick: Int,
    lrc: LrcRuntime,
    scope: CoroutineScope
) {
    if (lrc.autoScroll || tick == 0 || lrc.dragging) return
    delay(5000)
    lrc.autoScroll = true
    val total = lrc.lines.size
    if (lrc.currentIndex in 0 until total) {
        lrc.scrollTo(lrc.centerOf(lrc.currentIndex), scope)
    }
}
