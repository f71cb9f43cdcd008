/*
 * Function object forwarding each call to the model's seek-forward handler.
 */
package io.legado.app.ui.book.video

private class SeekForwardAction(private val receiver: VideoPlayScreenModel) : () -> Unit {
    override fun invoke() = receiver.onSeekForward()
}
