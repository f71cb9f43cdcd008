package io.legado.app.ui.book.video

import io.legado.app.data.entities.Book
import io.legado.app.ui.root.VideoPlayTarget

/**
 * 视频播放页的界面事件。
 */
sealed interface VideoPlayUiEvent {
    /** 展示书籍及其章节位置。 */
    data class ShowBook(
        val book: Book,
        val chapterIndex: Int?,
        val chapterPos: Int?,
    ) : VideoPlayUiEvent

    /** 展示错误信息。 */
    data class ShowError(val message: String) : VideoPlayUiEvent

    /** 直接播放目标视频。 */
    data class PlayDirect(val target: VideoPlayTarget.Direct) : VideoPlayUiEvent

    /** 更新是否在书架中。 */
    data class UpdateInShelf(val inShelf: Boolean) : VideoPlayUiEvent
}
