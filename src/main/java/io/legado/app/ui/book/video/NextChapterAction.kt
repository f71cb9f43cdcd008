/*
 * Function object forwarding each call to the model's next-chapter handler.
 */
package io.legado.app.ui.book.video

private class NextChapterAction(private val receiver: VideoPlayScreenModel) : () -> Unit {
    override fun invoke() = receiver.onNextChapter()
}
