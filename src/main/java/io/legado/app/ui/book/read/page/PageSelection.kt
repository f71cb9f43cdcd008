/*
 * Text selection on the current page: a start and an end column, moved by dragging (either end may
 * pass the other) or by its two handles, and the selected text with paragraph breaks.
 */
package io.legado.app.ui.book.read.page

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import io.legado.app.ui.book.read.page.entities.TextLine
import io.legado.app.ui.book.read.page.entities.TextPage
import io.legado.app.ui.book.read.page.entities.column.TextColumn
import kotlin.math.abs
import kotlin.math.max

/** Column [columnIndex] of line [lineIndex] of the selected page. */
data class PageSelPos(val lineIndex: Int, val columnIndex: Int) : Comparable<PageSelPos> {
    override fun compareTo(other: PageSelPos) =
        compareValuesBy(this, other, PageSelPos::lineIndex, PageSelPos::columnIndex)
}

enum class SelectionHandle { START, END }

class PageSelectionState {
    var page by mutableStateOf<TextPage?>(null)
        private set
    var start by mutableStateOf<PageSelPos?>(null)
        private set
    var end by mutableStateOf<PageSelPos?>(null)
        private set
    var imageMenuShowing by mutableStateOf(false)
    /** While true the start end follows the pointer (it was dragged before the end). */
    private var reverse = false

    val isActive: Boolean get() = page != null && start != null && end != null

    /** Selects the character at ([x], [y]) of [page]; false when nothing is there. */
    fun selectAt(page: TextPage, x: Float, y: Float): Boolean {
        val p = hit(page, x, y) ?: return false
        this.page = page
        start = p
        end = p
        reverse = false
        return true
    }

    /** Moves the end that follows the pointer to ([x], [y]), [pageWidth] wide. */
    fun extendTo(x: Float, y: Float, pageWidth: Float) {
        val pg = page ?: return
        val p = hit(pg, x.coerceIn(0f, max(pageWidth, 1f)), y) ?: return
        val s = start ?: return
        val e = end ?: return
        if (reverse) {
            if (p > e) { start = e; end = p; reverse = false } else start = p
        } else {
            if (p < s) { end = s; start = p; reverse = true } else end = p
        }
    }

    /** Drags [handle] to ([x], [y]); true when the selection changed. */
    fun dragHandle(handle: SelectionHandle, x: Float, y: Float, pageWidth: Float): Boolean {
        val before = start to end
        reverse = handle == SelectionHandle.START
        extendTo(x, y, pageWidth)
        return before != (start to end)
    }

    fun resetReverseCursor() {
        reverse = false
    }

    fun cancel() {
        page = null
        start = null
        end = null
        imageMenuShowing = false
    }

    /** Where the handles stand: below the first and the last selected column. */
    fun handlePoints(): Pair<Offset, Offset>? {
        val pg = page ?: return null
        val s = start ?: return null
        val e = end ?: return null
        val sl = pg.lines[s.lineIndex]
        val el = pg.lines[e.lineIndex]
        return Offset(sl.columns[s.columnIndex].start, sl.lineBottom) to Offset(el.columns[e.columnIndex].end, el.lineBottom)
    }

    fun handleAt(x: Float, y: Float, radius: Float): SelectionHandle? {
        val (s, e) = handlePoints() ?: return null
        fun near(o: Offset) = abs(o.x - x) < radius && y - o.y in -radius / 2..radius * 1.5f
        return when {
            near(e) -> SelectionHandle.END
            near(s) -> SelectionHandle.START
            else -> null
        }
    }

    /** Whether column [c] of line [l] is selected. */
    fun contains(l: Int, c: Int): Boolean {
        val s = start ?: return false
        val e = end ?: return false
        val p = PageSelPos(l, c)
        return p >= s && p <= e
    }

    val selectedText: String
        get() {
            val pg = page ?: return ""
            val s = start ?: return ""
            val e = end ?: return ""
            return buildString {
                for (l in s.lineIndex..e.lineIndex) {
                    val line = pg.lines[l]
                    val from = if (l == s.lineIndex) s.columnIndex else 0
                    val to = if (l == e.lineIndex) e.columnIndex else line.columns.lastIndex
                    for (c in from..to) (line.columns.getOrNull(c) as? TextColumn)?.let { append(it.text) }
                    if (line.isParagraphEnd && l != e.lineIndex) append('\n')
                }
            }
        }

    /** The column nearest to ([x], [y]): on the line under y (the nearer half in double page), else the closest line. */
    private fun hit(page: TextPage, x: Float, y: Float): PageSelPos? {
        fun TextLine.dist(): Float {
            val dy = if (y < lineTop) lineTop - y else if (y > lineBottom) y - lineBottom else 0f
            val left = columns.first().start
            val dx = if (x < left) left - x else if (x > lineEnd) x - lineEnd else 0f
            return dy * 4 + dx
        }
        val li = page.lines.indices.filter { page.lines[it].columns.isNotEmpty() }.minByOrNull { page.lines[it].dist() } ?: return null
        val cols = page.lines[li].columns
        val ci = cols.indices.minBy { i -> cols[i].let { if (x < it.start) it.start - x else if (x > it.end) x - it.end else 0f } }
        return PageSelPos(li, ci)
    }
}
