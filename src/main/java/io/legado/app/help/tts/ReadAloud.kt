/*
 * The read-aloud engine: speaks the owner's chapters paragraph by paragraph through the speech
 * engine, publishes the chapter position being spoken, goes on to the next chapter at a chapter's
 * end, and honours pause, stop, paragraph and chapter skips and the sleep timer.
 */
package io.legado.app.help.tts

import io.legado.app.constant.AppLog
import io.legado.app.model.ActiveReadAloudOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** A place in a chapter; [paragraphIndex] is the character position the reader reports. */
data class ReadAloudPosition(val chapterIndex: Int, val paragraphIndex: Int)

/**
 * Sent by the owner's chapterUpdates; chapterText waits for one about its chapter, and
 * hasAvailableContent false ends that wait even when no text exists.
 */
data class ReadAloudChapterUpdate(
    val chapterIndex: Int,
    val hasAvailableContent: Boolean = true,
    val errorMessage: String? = null,
)

/**
 * One shared reader holds a single reading job. Its chapter, paragraphs and paragraph fields
 * mirror what is being spoken, so skips can step from there.
 */
object ReadAloud {
    const val STOP = 0
    const val PLAY = 1
    const val PAUSE = 2

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _status = MutableStateFlow(STOP)
    val status: StateFlow<Int> = _status.asStateFlow()
    private val _position = MutableStateFlow<ReadAloudPosition?>(null)
    /** The chapter position being spoken; null when stopped. */
    val position: StateFlow<ReadAloudPosition?> = _position.asStateFlow()
    private val _timer = MutableStateFlow(0)
    /** Minutes left on the sleep timer, 0 when off. */
    val timer: StateFlow<Int> = _timer.asStateFlow()

    /**
     * The reading loop suspends while this is true, after each word callback and after each
     * paragraph, so a pause takes hold at the next word.
     */
    private val paused = MutableStateFlow(false)
    private var owner: ActiveReadAloudOwner? = null
    private var job: Job? = null
    private var timerJob: Job? = null
    private var chapter = 0
    private var paragraphs: List<IntRange> = emptyList()
    private var paragraph = 0

    val isPlaying: Boolean get() = _status.value == PLAY

    /** Starts reading [owner]'s book at [from], else where its reader stands. */
    fun start(owner: ActiveReadAloudOwner, from: ReadAloudPosition? = null) {
        this.owner = owner
        // Without an explicit place, the coroutine waits for the owner's first reported position,
        // whose paragraphIndex is a character offset.
        launchReading { (from ?: owner.positionUpdates.first()).let { it.chapterIndex to it.paragraphIndex } }
    }

    fun pause() {
        if (_status.value != PLAY) return
        paused.value = true
        _status.value = PAUSE
    }

    fun resume() {
        if (_status.value != PAUSE) return
        paused.value = false
        _status.value = PLAY
    }

    fun stop() {
        // Cancelling the job skips the loop's own cleanup, so the state is reset here; setTimer(0)
        // also cancels any sleep timer.
        job?.cancel()
        job = null
        setTimer(0)
        paused.value = false
        _position.value = null
        _status.value = STOP
    }

    fun prevParagraph() = skipParagraph(-1)
    fun nextParagraph() = skipParagraph(1)
    fun prevChapter() = skipChapter(-1)
    fun nextChapter() = skipChapter(1)

    /** Stops reading after [minutes]; 0 turns the timer off. */
    fun setTimer(minutes: Int) {
        timerJob?.cancel()
        // Negative minutes count as 0. With 3, the value drops to 2, 1 and 0 at one-minute steps,
        // and stop runs after about three minutes.
        _timer.value = minutes.coerceAtLeast(0)
        if (minutes <= 0) return
        timerJob = scope.launch {
            while (_timer.value > 0) {
                delay(60_000)
                _timer.value -= 1
            }
            stop()
        }
    }

    private fun skipParagraph(delta: Int) {
        if (_status.value == STOP) return
        val i = paragraph + delta
        when {
            // Stepping back from the first paragraph opens the previous chapter at its start, not
            // at its last paragraph; stepping past the last paragraph opens the next chapter.
            i < 0 -> skipChapter(-1)
            i >= paragraphs.size -> skipChapter(1)
            else -> paragraphs[i].first.let { pos -> launchReading { chapter to pos } }
        }
    }

    private fun skipChapter(delta: Int) {
        val o = owner ?: return
        if (_status.value == STOP) return
        val ch = chapter + delta
        // Chapters outside the list are ignored. With no chapter list loaded the count is 0, so
        // chapter skips do nothing.
        if (ch < 0 || ch >= chapterCount(o)) return
        launchReading { ch to 0 }
    }

    private fun chapterCount(o: ActiveReadAloudOwner) = o.readBook.chapterListValue?.size ?: 0

    private fun launchReading(from: suspend () -> Pair<Int, Int>) {
        val o = owner ?: return
        job?.cancel()
        paused.value = false
        _status.value = PLAY
        job = scope.launch {
            // The start place is computed inside the coroutine because it may suspend, as when
            // waiting for the owner's first position.
            val (ch, pos) = from()
            read(o, ch, pos)
        }
    }

    private suspend fun read(o: ActiveReadAloudOwner, startChapter: Int, startPos: Int) {
        var ch = startChapter
        var pos = startPos
        while (true) {
            val text = chapterText(o, ch)
            if (text == null) {
                AppLog.put("朗读: 第${ch + 1}章无内容")
                break
            }
            chapter = ch
            // Paragraphs are runs between newlines that hold a non-blank character; for "a\n  \nb"
            // the ranges are 0..0 and 5..5.
            paragraphs = Regex("[^\n]+").findAll(text).map { it.range }.filter { text.substring(it).isNotBlank() }.toList()
            // The first paragraph ending at or after pos is chosen, so a position inside a
            // paragraph starts there; a position past all of them leaves the chapter unread.
            var i = paragraphs.indexOfFirst { pos <= it.last }.let { if (it < 0) paragraphs.size else it }
            while (i < paragraphs.size) {
                paragraph = i
                val r = paragraphs[i]
                // Only the paragraph holding the start position begins mid-way; later paragraphs
                // lie beyond pos, so they begin at their first character.
                val from = maxOf(r.first, pos)
                _position.value = ReadAloudPosition(ch, from)
                SpeechEngines.get().speak(text.substring(from, r.last + 1), TtsSettings.effectiveRate) { offset ->
                    paused.first { !it }
                    // Word offsets are relative to the spoken substring, so from is added to get a
                    // chapter position.
                    _position.value = ReadAloudPosition(ch, from + offset)
                }
                paused.first { !it }
                i++
            }
            // Reading ends after the last chapter; otherwise the next chapter is read from its
            // start.
            if (ch + 1 >= chapterCount(o)) break
            ch++
            pos = 0
        }
        // Reached only when the loop breaks, at the book's end or at a chapter without text; a
        // cancelled job never gets here.
        job = null
        _position.value = null
        _status.value = STOP
    }

    /** Opens chapter [ch] in the owner and waits (up to 30 s) until its text can be had. */
    private suspend fun chapterText(o: ActiveReadAloudOwner, ch: Int): String? {
        // The owner is asked to open the chapter only when it is not already the current one.
        if (o.readBook.durChapterIndexValue != ch) o.moveToChapter(ch)
        // With no suitable update within 30 s the result is null, and read logs the chapter and
        // stops.
        return withTimeoutOrNull(30_000) {
            o.chapterUpdates.first { it.chapterIndex == ch && (o.chapterText(ch) != null || !it.hasAvailableContent) }
            o.chapterText(ch)
        }
    }
}
