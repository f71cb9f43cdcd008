/*
 * Function object forwarding each call to the model's seek-back handler.
 */
package io.legado.app.ui.book.video

private class SeekBackAction(private val receiver: VideoPlayScreenModel) : () -> Unit {
    override fun invoke() = receiver.onSeekBack()
}
