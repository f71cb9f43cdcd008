/*
 * Function object forwarding each call to the model's play-pause toggle.
 */
package io.legado.app.ui.book.video

private class PlayPauseAction(private val receiver: VideoPlayScreenModel) : () -> Unit {
    override fun invoke() = receiver.onPlayPause()
}
