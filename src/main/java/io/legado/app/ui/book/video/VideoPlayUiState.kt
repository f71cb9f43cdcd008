/*
 * Holds an immutable snapshot of everything the video screen draws: chapter position and load
 * state, overlays, shelf and full-screen status, resolution choices and a pending bookmark.
 * Changes are made by copying it with new values.
 */
package io.legado.app.ui.book.video

import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.Bookmark
import io.legado.app.data.entities.VideoResolution
import io.legado.app.model.chapter.ChapterLoadState

data class VideoPlayUiState(
    val bookName: String = "",
    val curChapterIndex: Int = 0,
    val chapterSize: Int = 0,
    val loadState: ChapterLoadState = ChapterLoadState.Idle,

    val controlsVisible: Boolean = false,
    val isLocked: Boolean = false,

    val inShelf: Boolean = false,
    val isFullScreen: Boolean = false,
    val isSystemFullScreen: Boolean = false,

    val hasMultiResolution: Boolean = false,
    val resolutions: List<VideoResolution> = emptyList(),
    val currentResolutionIndex: Int = 0,

    val chapters: List<BookChapter> = emptyList(),
    val displayTitles: List<String> = emptyList(),

    val pendingBookmark: Bookmark? = null,
    val isDirect: Boolean = false
)
