/*
 * Adapts the reader's view model to the read-aloud owner port. Position and chapter updates are
 * derived from the shared book state flows. Chapter text comes from the laid-out current chapter
 * when possible, and from book storage otherwise. Chapter jumps go through the view model's
 * loader.
 */
package io.legado.app.ui.book.read

import io.legado.app.help.book.BookStorageProviders
import io.legado.app.help.tts.ReadAloudChapterUpdate
import io.legado.app.help.tts.ReadAloudPosition
import io.legado.app.model.ActiveReadAloudOwner
import io.legado.app.model.ReadBookShared
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull

/**
 * 阅读器的实时朗读宿主端口：通过 [ReadBookViewModelShared] 读取当前书籍、章节与阅读位置。
 */
class ReadAloudOwner(
    private val viewModel: ReadBookViewModelShared
) : ActiveReadAloudOwner {

    override val readBook: ReadBookShared get() = viewModel.readBook

    /**
     * Each position pairs the new in-chapter position with the chapter index read at emission
     * time, not with a value combined from both flows.
     */
    override val positionUpdates: Flow<ReadAloudPosition> =
        readBook.durChapterPos.map { chapterPos ->
            ReadAloudPosition(readBook.durChapterIndexValue, chapterPos)
        }

    /**
     * Null chapters are dropped, so subscribers only see indices of chapters that are actually
     * laid out.
     */
    override val chapterUpdates: Flow<ReadAloudChapterUpdate> =
        readBook.curTextChapter.mapNotNull { textChapter ->
            textChapter?.let { ReadAloudChapterUpdate(it.chapter.index) }
        }

    override fun chapterText(chapterIndex: Int): String? {
        // 当前章节已排版完成时直接拼接页面文本，否则从存储读取章节正文。
        val current = readBook.curTextChapter.value
        // A first page flagged as a message page means the chapter has no real text yet, so the
        // text is read from storage instead.
        if (chapterIndex == readBook.durChapterIndexValue
            && current != null
            && current.pages.isNotEmpty()
            && !current.pages.first().isMsgPage
        ) {
            return current.pages.joinToString("") { page -> page.text }
        }
        val book = readBook.bookValue ?: return null
        val chapter = readBook.chapterListValue?.getOrNull(chapterIndex) ?: return null
        return BookStorageProviders.get().getContent(book, chapter)
    }

    override fun moveToChapter(chapterIndex: Int) {
        // Asking for the chapter that is already current does nothing, so no reload is triggered.
        if (readBook.durChapterIndexValue != chapterIndex) {
            viewModel.openChapter(chapterIndex)
        }
    }
}
