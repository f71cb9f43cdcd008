/*
 * The lyrics view: LRC lines ("[mm:ss.xx]text", words optionally timed as "<mm:ss.xx>word") laid
 * out centred, the playing line kept in the middle and filled word by word. Dragging, flinging or
 * the wheel scroll by hand (auto-scroll comes back 5 s later); tapping a line seeks to it. Colours
 * come from the cover when there is one.
 */
package io.legado.app.ui.book.audio

import androidx.compose.animation.core.animate
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.rememberScrollableState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.model.AudioPlayShared
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** A timed word: its start and the end of its text in the line. */
class LrcWord(val timeMs: Long, val end: Int)

/**
 * One lyric line ready to draw. time is in ms, and layout is the text measured at the view's
 * width. offset is the line's top in content coordinates, the sum of earlier heights, and height
 * is the layout height plus the margin. words is null when the line has no word tags.
 */
class MeasuredLrcLine(val time: Int, val layout: TextLayoutResult, val offset: Float, val height: Float, val words: List<LrcWord>?)

/** Scroll and colour state of one lyrics view; [scrollY] is the content offset at the view's middle. */
class LrcRuntime {
    /**
     * The whole list is replaced when the lyrics or width change; it is snapshot state, so the
     * Canvas redraws.
     */
    var lines by mutableStateOf<List<MeasuredLrcLine>>(emptyList())
    /**
     * -1 before the first line's time or when there are no lines.
     */
    var currentIndex by mutableIntStateOf(-1)
    var scrollY by mutableFloatStateOf(0f)
    /**
     * These two are plain vars, not state. Changing them does not redraw; the effects and gestures
     * check them.
     */
    var autoScroll = true
    var dragging = false
    /**
     * The effect that calls autoScrollBack is keyed on this value, so any change restarts it.
     */
    var manualTick by mutableIntStateOf(0)
    /**
     * Blend from the normal to the highlight colour, 0 to 1, used for a current line that has no
     * word timing.
     */
    var colorProgress by mutableFloatStateOf(1f)
    /**
     * Compared with each word's timeMs to decide how much of the current line is filled.
     */
    var fillClockMs by mutableLongStateOf(0L)
    /**
     * Only one scroll animation exists at a time; scrollTo and beginManualScroll cancel it first.
     */
    var scrollJob: Job? = null

    /**
     * The content y of the line's centre; scrolling to it puts that line mid-view. A line at
     * offset 120 with height 40 gives 140.
     */
    fun centerOf(index: Int) = lines[index].let { it.offset + it.height / 2 }

    /**
     * Stops auto-scroll and any running animation so the user's scroll is not overridden.
     */
    fun beginManualScroll() {
        autoScroll = false
        scrollJob?.cancel()
    }

    fun scrollBy(dy: Float) {
        // Clamped between 0, where the first line's top is at mid-view, and the bottom of the last
        // line. With no lines it stays at 0.
        scrollY = (scrollY + dy).coerceIn(0f, lines.lastOrNull()?.let { it.offset + it.height } ?: 0f)
    }

    fun scrollTo(y: Float, scope: CoroutineScope) {
        scrollJob?.cancel()
        // Animates from the current scrollY to y; cancelling the previous job means only the
        // newest target is pursued.
        scrollJob = scope.launch { animate(scrollY, y) { v, _ -> scrollY = v } }
    }

    fun cancelJobs() = scrollJob?.cancel()
}

/** The player's position now, between its status updates. */
fun positionNowMs(): Long = AudioPlayShared.positionMs

/** (highlight, normal) text colours from the average colour of [image]. */
fun representativeLrcColors(image: ImageBitmap): Pair<Color, Color> {
    // Samples a grid about 16 by 16: the step is a sixteenth of each side, at least 1. A 320 by
    // 200 image uses steps 20 and 12, giving 16 × 17 = 272 samples.
    val map = image.toPixelMap()
    var r = 0f; var g = 0f; var b = 0f; var n = 0
    for (x in 0 until map.width step (map.width / 16).coerceAtLeast(1)) for (y in 0 until map.height step (map.height / 16).coerceAtLeast(1)) {
        val c = map[x, y]
        r += c.red; g += c.green; b += c.blue; n++
    }
    // The plain average of each channel over the samples.
    val avg = Color(r / n, g / n, b / n)
    // The highlight is the average pulled 55 % of the way to white so it stays light. The normal
    // colour is fixed translucent white and does not depend on the image.
    return lerp(avg, Color.White, 0.55f) to Color.White.copy(alpha = 0.6f)
}

/**
 * Matches a "[m:s]", "[m:s.f]" or "<m:s.f>" tag; group 1 is minutes, and group 2 is seconds with
 * an optional fraction.
 */
private val timeTag = Regex("[\\[<](\\d+):(\\d+(?:\\.\\d+)?)[\\]>]")

/**
 * For "[01:02.50]" this gives 1 × 60000 + 2.5 × 1000 = 62500 ms.
 */
private fun tagMs(m: MatchResult) = (m.groupValues[1].toLong() * 60_000 + m.groupValues[2].toDouble() * 1000).toLong()

/** (time, text, words) of each timed LRC line, by time. */
internal fun parseLrc(text: String): List<Triple<Int, String, List<LrcWord>?>> = text.lines().flatMap { raw ->
    val lineTags = Regex("^(\\[\\d+:\\d+(?:\\.\\d+)?])+").find(raw.trim()) ?: return@flatMap emptyList()
    // Lines without a leading time tag, such as blank or metadata lines, have already returned
    // nothing. body is the text after all leading tags; "[00:10][00:40]chorus" yields body
    // "chorus".
    val body = raw.trim().substring(lineTags.value.length)
    // each "<time>" starts a word that runs to the next tag
    val sb = StringBuilder()
    val words = ArrayList<LrcWord>()
    var last = 0
    var pendingTime: Long? = null
    // Tags are stripped from the text, and each word ends where the next tag starts. For
    // "<00:01.00>Hel<00:01.50>lo", the first tag appends nothing and sets pendingTime to 1000. The
    // second appends "Hel" and records (1000, 3); the tail adds "lo" and records (1500, 5), giving
    // text "Hello".
    timeTag.findAll(body).forEach { m ->
        sb.append(body, last, m.range.first)
        pendingTime?.let { words += LrcWord(it, sb.length) }
        pendingTime = tagMs(m)
        last = m.range.last + 1
    }
    // The text after the last inline tag closes the final word.
    sb.append(body.substring(last))
    pendingTime?.let { words += LrcWord(it, sb.length) }
    // One entry per leading tag, each sharing the same text and word list, so
    // "[00:10][00:40]chorus" gives entries at 10000 and 40000. words is null when the line had no
    // inline tags.
    timeTag.findAll(lineTags.value).map { Triple(tagMs(it).toInt(), sb.toString(), words.ifEmpty { null }) }.toList()
}.sortedBy { it.first }

/**
 * Parses the lyrics once per string and measures every line for the current width. It picks the
 * current line from positionMs and draws only the visible lines on a Canvas centred on scrollY.
 */
@Composable
fun LrcView(
    lyrics: String,
    positionMs: Long,
    playing: Boolean,
    speed: Float,
    cover: ImageBitmap?,
    onSeek: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The runtime has no remember key, so a new lyrics string keeps the same runtime and scroll
    // position until the view leaves composition.
    val lrc = remember { LrcRuntime() }
    val scope = rememberCoroutineScope()
    val measurer = rememberTextMeasurer()
    // This margin is added below every line's text height.
    val marginPx = with(LocalDensity.current) { 14.dp.toPx() }
    // Starts from a white highlight and translucent-white normal pair, and is recomputed whenever
    // cover changes to a non-null image.
    val colors by produceState(Color.White to Color.White.copy(alpha = 0.6f), cover) { cover?.let { value = loadLrcColors(it) } }
    val parsed = remember(lyrics) { parseLrc(lyrics) }
    DisposableEffect(lrc) { LrcDisposeEffect(lrc) }
    BoxWithConstraints(modifier.clipToBounds()) {
        // The width in pixels from the constraints; lines wrap to it, so a resize re-measures
        // them.
        val width = constraints.maxWidth
        LaunchedEffect(parsed, width) {
            // Offsets accumulate line by line: heights 40 and 60 give offsets 0, 40 and 100.
            var y = 0f
            lrc.lines = parsed.map { (time, text, words) ->
                val layout = measurer.measure(text, TextStyle(fontSize = 17.sp, textAlign = TextAlign.Center), constraints = Constraints(maxWidth = width))
                MeasuredLrcLine(time, layout, y, layout.size.height + marginPx, words).also { y += it.height }
            }
        }
        // The last line whose time is at or before the position; this relies on parseLrc sorting
        // by time. With lines at 0, 5000 and 9000 ms and a position of 6000, it is index 1; before
        // the first line it is -1.
        val current = lrc.lines.indexOfLast { it.time <= positionMs }
        // Runs when the current line changes or lines are re-measured. It centres the line only
        // while auto-scroll is on and no drag is in progress.
        LaunchedEffect(current, lrc.lines) {
            lrc.currentIndex = current
            if (current >= 0 && lrc.autoScroll && !lrc.dragging) lrc.scrollTo(lrc.centerOf(current), scope)
            if (current >= 0) animateColorProgress(lrc)
        }
        // Restarted by a line change, play or pause, or a speed change.
        LaunchedEffect(current, playing, speed) { trackWordProgress(current to 0, lrc.lines, speed, this, lrc, playing) }
        LaunchedEffect(lrc.manualTick) { autoScrollBack(lrc.manualTick, lrc, scope) }
        // Fling deltas are applied through scrollBy and reported as fully consumed, even when the
        // clamp in scrollBy absorbs part of them.
        val flingState = rememberScrollableState { lrc.scrollBy(it); it }
        val fling = ScrollableDefaults.flingBehavior()
        // There are two pointer handlers: the first handles drag, fling and tap-to-seek, with the
        // seek target converted to Long ms, and the second handles the remaining scroll input.
        Canvas(
            Modifier.fillMaxSize()
                .pointerInput(lrc) { awaitEachGesture { lrcPointerGesture(lrc, scope, { onSeek(it.toLong()) }, flingState, fling) } }
                .pointerInput(lrc) { awaitPointerEventScope { lrcScrollGesture(lrc, marginPx) } },
        ) {
            val (high, normal) = colors
            // top is where content y = 0 lands, so the content point at scrollY sits exactly at
            // the vertical middle.
            val top = size.height / 2 - lrc.scrollY
            lrc.lines.forEachIndexed { i, line ->
                val y = top + line.offset
                // Lines entirely above or below the view are skipped.
                if (y + line.height < 0 || y > size.height) return@forEachIndexed
                // Each line is centred horizontally by its own layout width.
                translate((size.width - line.layout.size.width) / 2, y) {
                    val isCur = i == lrc.currentIndex
                    val words = line.words
                    // Every visible line is drawn once in its base colour. A current line without
                    // word timing fades from normal to highlight as colorProgress rises.
                    drawText(line.layout, if (isCur && words == null) lerp(normal, high, lrc.colorProgress) else normal)
                    if (isCur && words != null) {
                        // fill the words already sung
                        val end = words.lastOrNull { it.timeMs <= lrc.fillClockMs }?.end ?: 0
                        val l = line.layout
                        // Walks the wrapped rows, stopping at the first that starts at or after
                        // end.
                        for (row in 0 until l.lineCount) {
                            val s = l.getLineStart(row)
                            if (s >= end) break
                            // A row wholly before end is filled to its right edge; the row
                            // containing end is filled up to that character's x position.
                            val x = if (l.getLineEnd(row) <= end) l.getLineRight(row) else l.getHorizontalPosition(end, true)
                            // The whole layout is redrawn in the highlight colour, clipped to the
                            // filled part of the row, so the fill appears over the base text.
                            clipRect(l.getLineLeft(row), l.getLineTop(row), x, l.getLineBottom(row)) { drawText(l, high, Offset.Zero) }
                        }
                    }
                }
            }
        }
    }
}
