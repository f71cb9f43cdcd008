/*
 * Abstracts the player: playback state is observed through a StateFlow, while position, duration
 * and buffer are read on demand, in milliseconds.
 */
package io.legado.app.ui.book.video

import kotlinx.coroutines.flow.StateFlow

interface VideoPlayerController {
    val playback: StateFlow<PlaybackSnapshot>
    val positionMs: Long
    val durationMs: Long
    val bufferedMs: Long
    fun playPause()
    fun seekTo(positionMs: Long)
    fun seekBack()
    fun seekForward()
    fun seekBy(deltaMs: Long)
    fun pause()
    fun reload()
    fun setSpeed(speed: Float)
    fun release()
}
