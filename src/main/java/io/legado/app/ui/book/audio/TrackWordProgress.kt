/*
 * Keeps lrc.fillClockMs following playback for the line at the pair's first index. It loops until
 * the scope is cancelled, playback is paused, or the position plus 60 ms reaches the last word's
 * time.
 */
package io.legado.app.ui.book.audio

import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * 逐词配合播放位置推进填色：把当前位置写入 fillClockMs。
 *
 * 位置超前 60ms 用于判断；仅播放时推进，暂停时写入当前位置后退出。
 * 首词之前按播放速度 delay 等待，之后每帧推进一次，到末词时退出。
 */
suspend fun trackWordProgress(
    pair: Pair<Int, Int>,
    lines: List<MeasuredLrcLine>,
    playSpeed: Float,
    scope: CoroutineScope,
    lrc: LrcRuntime,
    isPlaying: Boolean,
) {
    val (idx, _) = pair
    val ln = lines.getOrNull(idx) ?: return
    val words = ln.words
    if (words.isNullOrEmpty()) return
    val first = words.first().timeMs
    val last = words.last().timeMs
    val speedSafe = playSpeed.coerceAtLeast(0.1f)

    while (scope.isActive) {
        val pos = positionNowMs() + 60
        lrc.fillClockMs = pos - 60
        if (!isPlaying) break
        when {
            pos < first -> {
                // Example: at speed 2, a position 400 ms before the first word waits 200 ms. A
                // zero wait falls back to one frame, and the 0.1 floor keeps the divisor positive.
                val waitMs = ((first - pos) / speedSafe).toLong()
                if (waitMs > 0) delay(waitMs) else withFrameNanos { }
            }
            pos >= last -> break
            else -> withFrameNanos { }
        }
    }
}
