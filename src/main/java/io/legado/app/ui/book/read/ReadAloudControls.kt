/*
 * The read-aloud engine as the reader's dialogs drive it; the platform supplies it through
 * ReaderPlatformProvider.readAloudControls.
 */
package io.legado.app.ui.book.read

interface ReadAloudControls {
    val isPlaying: Boolean
    val timerMinute: Int
    val speechRate: Float
    val followSys: Boolean
    fun playPause()
    fun stop()
    fun prevChapter()
    fun nextChapter()
    fun prevParagraph()
    fun nextParagraph()
    fun updateTimer(minute: Int)
    fun updateSpeechRate(rate: Float)
    fun updateFollowSys(follow: Boolean)
    fun openChapterList()
    fun toBackstage()
    fun openSettings()
}
