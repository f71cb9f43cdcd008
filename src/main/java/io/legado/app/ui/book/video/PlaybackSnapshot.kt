/*
 * Immutable snapshot of player state that decides whether the play icon shows.
 */
package io.legado.app.ui.book.video

data class PlaybackSnapshot(
    private val playWhenReady: Boolean = false,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val speed: Float = 1f,
    private val ended: Boolean = false,
    val idle: Boolean = true
) {
    /**
     * For example, playWhenReady true with idle true still shows play.
     */
    val showPlayIcon: Boolean
        get() = !playWhenReady || ended || idle
}
