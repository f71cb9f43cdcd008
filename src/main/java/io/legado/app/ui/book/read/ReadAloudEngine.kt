/*
 * Joins the reader to the read-aloud engine: the controls its dialogs drive, starting, pausing and
 * resuming from the view model, reading from a selection, and following the spoken paragraph
 * (highlight and page) while the reader shows.
 */
package io.legado.app.ui.book.read

import io.legado.app.help.tts.ReadAloud
import io.legado.app.help.tts.ReadAloudPosition
import io.legado.app.help.tts.TtsSettings
import io.legado.app.ui.book.read.page.PageSelPos
import io.legado.app.ui.book.read.page.entities.column.TextColumn
import io.legado.app.ui.book.read.page.overlay.ReaderOverlays
import io.legado.app.ui.book.read.page.overlay.TTSHighlightOverlay
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class ReaderReadAloudControls(private val model: ReaderScreenModel) : ReadAloudControls {
    override val isPlaying get() = ReadAloud.isPlaying
    override val timerMinute get() = ReadAloud.timer.value
    override val speechRate get() = TtsSettings.speechRate
    override val followSys get() = TtsSettings.followSys
    override fun playPause() = model.viewModel.toggleReadAloud()
    override fun stop() = ReadAloud.stop()
    override fun prevChapter() = ReadAloud.prevChapter()
    override fun nextChapter() = ReadAloud.nextChapter()
    override fun prevParagraph() = ReadAloud.prevParagraph()
    override fun nextParagraph() = ReadAloud.nextParagraph()
    override fun updateTimer(minute: Int) = ReadAloud.setTimer(minute)
    override fun updateSpeechRate(rate: Float) { TtsSettings.speechRate = rate }
    override fun updateFollowSys(follow: Boolean) { TtsSettings.followSys = follow }
    override fun openChapterList() = model.postDialogEvent(ReaderDialogEvent.Toc)
    /** Reading goes on with the panel closed. */
    override fun toBackstage() = Unit
    override fun openSettings() = model.postDialogEvent(ReaderDialogEvent.ReadAloudConfig)
}

/** Plays, pauses or resumes reading this book aloud. */
fun ReadBookViewModelShared.toggleReadAloud() = when (ReadAloud.status.value) {
    ReadAloud.PLAY -> ReadAloud.pause()
    ReadAloud.PAUSE -> ReadAloud.resume()
    else -> ReadAloud.start(ReadAloudOwner(this))
}

/** Highlights the paragraph at chapter position [pos] and turns to its page. */
fun ReadBookViewModelShared.onTtsProgress(pos: Int) {
    ReaderOverlays.tts = TTSHighlightOverlay(durChapterIndex.value, pos)
    val cur = readBook.curTextChapter.value ?: return
    if (cur.chapterIndex == durChapterIndex.value && cur.pageIndexOf(pos) != durPageIndex) synchronized(syncLock) {
        readBook.durChapterPos.value = pos
        syncPageFlows()
    }
}

fun ReadBookViewModelShared.clearAloudSpanForCurrentPage() {
    ReaderOverlays.tts = null
}

/** Reads aloud from the start of the selection. */
suspend fun ReaderScreenModel.readAloudFromSelection(start: PageSelPos) {
    val page = selection.page ?: return
    val line = page.lines.getOrNull(start.lineIndex) ?: return
    val pos = line.chapterPosition + line.columns.take(start.columnIndex).sumOf { (it as? TextColumn)?.text?.length ?: 0 }
    selection.cancel()
    ReadAloud.start(ReadAloudOwner(viewModel), ReadAloudPosition(page.chapterIndex, pos))
}

/** Follows the engine while the reader shows: progress, play state and timer. */
suspend fun observeReadAloud(model: ReaderScreenModel): Unit = coroutineScope {
    launch {
        ReadAloud.position.filterNotNull().filter { it.chapterIndex == model.viewModel.durChapterIndex.value }
            .map { it.paragraphIndex }.collect(TtsProgressCollector(model))
    }
    launch {
        val clear = ClearAloudSpanCollector(model)
        ReadAloud.status.collect {
            ReadBookEvents.aloudState.emit(it)
            clear.emit(it)
        }
    }
    launch { ReadAloud.timer.collect { ReadBookEvents.readAloudDs.emit(it) } }
    Unit
}
