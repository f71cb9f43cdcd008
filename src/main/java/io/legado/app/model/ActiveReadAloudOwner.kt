/*
 * What read aloud needs from the screen that owns the book being read: its book state, where the
 * reader stands, which chapter is laid out, a chapter's text and a way to open another chapter.
 */
package io.legado.app.model

import io.legado.app.help.tts.ReadAloudChapterUpdate
import io.legado.app.help.tts.ReadAloudPosition
import kotlinx.coroutines.flow.Flow

interface ActiveReadAloudOwner {
    val readBook: ReadBookShared
    val positionUpdates: Flow<ReadAloudPosition>
    val chapterUpdates: Flow<ReadAloudChapterUpdate>
    fun chapterText(chapterIndex: Int): String?
    fun moveToChapter(chapterIndex: Int)
}
