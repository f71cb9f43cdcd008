/*
 * Gates page turns by time, running block only when at least intervalMs has passed since the last
 * accepted turn.
 */
package io.legado.app.ui.compose.platform

import io.legado.app.utils.systemCurrentTimeMillis

/**
 * 跨平台翻页节流：过滤快速连续的翻页。
 *
 * - [intervalMs]: 翻页的最小间隔(毫秒)；小于该间隔的连续翻页会被丢弃
 */
class PageTurnThrottle(private val intervalMs: Long = 200L) {
    private var lastTurnTime = 0L
    fun tryTurn(block: () -> Unit) {
        val now = systemCurrentTimeMillis()
        // With the default 200ms, a call 150ms after the last accepted turn is dropped without
        // updating lastTurnTime.
        if (now - lastTurnTime < intervalMs) return
        lastTurnTime = now
        block()
    }
}
