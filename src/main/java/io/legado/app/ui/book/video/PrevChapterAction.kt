/*
 * Function object forwarding each call to the model's previous-chapter handler.
 */
package io.legado.app.ui.book.video

private class PrevChapterAction(private val receiver: VideoPlayScreenModel) : () -> Unit {
    override fun invoke() = receiver.onPrevChapter()
}
