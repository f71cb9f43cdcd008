/*
 * Compose dispose hook that cancels the lyric runtime's jobs when the effect leaves.
 */
package io.legado.app.ui.book.audio

import androidx.compose.runtime.DisposableEffectResult

internal class LrcDisposeEffect(private val lrc: LrcRuntime) : DisposableEffectResult {
    override fun dispose() {
        lrc.cancelJobs()
    }
}
