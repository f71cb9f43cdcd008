/*
 * Drives lrc.colorProgress from 0 to 1 over a 100 ms tween, suspending until done.
 */
package io.legado.app.ui.book.audio

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween

/**
 * 颜色进度在 100ms 内从 0 渐变到 1。
 */
suspend fun animateColorProgress(lrc: LrcRuntime) {
    animate(0f, 1f, animationSpec = tween(100)) { value, _ ->
        lrc.colorProgress = value
    }
}
