/*
 * Draws over one laid-out page: the paragraph being read aloud and the search hit being shown
 * (set through [ReaderOverlays]), and the review-count bubbles at paragraph ends.
 */
package io.legado.app.ui.book.read.page.overlay

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import io.legado.app.ui.book.read.page.entities.TextPage
import io.legado.app.ui.book.read.page.entities.column.ReviewColumn
import io.legado.app.ui.book.read.page.entities.column.TextColumn
import io.legado.app.ui.compose.theme.AppTheme

/**
 * These are Compose state, so setting them recomposes every PageOverlays that reads them.
 */
object ReaderOverlays {
    var tts by mutableStateOf<TTSHighlightOverlay?>(null)
    var search by mutableStateOf<SearchHighlightOverlay?>(null)
    /** Bumped when laid-out pages change in place (review bubbles added). */
    var version by mutableIntStateOf(0)
}

@Composable
fun PageOverlays(page: TextPage) {
    val tts = ReaderOverlays.tts
    val search = ReaderOverlays.search
    // Reading version subscribes to it, and key(version) rebuilds the Canvas. This redraws columns
    // changed in place even though the page object stays the same.
    val version = ReaderOverlays.version
    val bubbles = page.lines.any { l -> l.columns.any { it is ReviewColumn } }
    // With nothing to draw, no Canvas is created at all.
    if (tts == null && search == null && !bubbles) return
    val color = AppTheme.colors.accent
    val measurer = rememberTextMeasurer()
    key(version) { Canvas(Modifier.fillMaxSize()) {
        if (bubbles) for (line in page.lines) for (col in line.columns) {
            if (col !is ReviewColumn) continue
            // The bubble is 70% of the line height and centred in the line: a 20px line gives h =
            // 14 and top = lineTop + 3.
            val h = (line.lineBottom - line.lineTop) * 0.7f
            val top = line.lineTop + (line.lineBottom - line.lineTop - h) / 2
            // The outline is inset 2px on each side, with corners of h/4 and a stroke 1.5px wide.
            drawRoundRect(color, Offset(col.start + 2f, top), Size(col.end - col.start - 4f, h), CornerRadius(h / 4), style = Stroke(1.5f))
            // Counts above 99 show as "99+", in text sized at 60% of the bubble height.
            val text = measurer.measure(if (col.count > 99) "99+" else "${col.count}", TextStyle(color, (h * 0.6f).toSp()))
            drawText(text, topLeft = Offset((col.start + col.end - text.size.width) / 2, top + (h - text.size.height) / 2))
        }
        // projectTTS yields line indexes. Each line is shaded from its first to its last text
        // column. Lines without text columns, such as image lines, get no shading.
        tts?.let { PageOverlayProjector.projectTTS(page, it) }?.forEach { i ->
            val line = page.lines[i]
            val cols = line.columns.filterIsInstance<TextColumn>()
            if (cols.isNotEmpty()) drawRect(color.copy(alpha = 0.15f), Offset(cols.first().start, line.lineTop),
                Size(cols.last().end - cols.first().start, line.lineBottom - line.lineTop))
        }
        search?.let { h ->
            for (line in page.lines) {
                // pos walks the chapter text: each text column covers [pos, end), and other
                // columns don't move it. A line at 120 with columns "a" and "bc" gives 120–121 and
                // 121–123.
                var pos = line.chapterPosition
                for (col in line.columns) {
                    if (col !is TextColumn) continue
                    val end = pos + col.text.length
                    // The projector decides whether this column's chapter range falls in the
                    // search hit.
                    if (PageOverlayProjector.isSearchRangeHit(page, h, pos, end)) {
                        drawRect(color.copy(alpha = 0.35f), Offset(col.start, line.lineTop), Size(col.end - col.start, line.lineBottom - line.lineTop))
                    }
                    pos = end
                }
            }
        }
    } }
}
