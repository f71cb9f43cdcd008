/*
 * Lists the slide modes a full-screen video gesture can be in.
 */
package io.legado.app.ui.book.video

/**
 * 视频全屏时的滑动模式。
 */
internal enum class VideoGestureMode {
    NONE,
    PROGRESS,
    BRIGHTNESS,
    VOLUME,
}
