/*
 * The reading page: header and footer tips around the text area, the page delegate drawing the
 * page window there, each page drawn with Skia text at the laid-out column positions, the
 * selection with its handles, and the touch, mouse and key input that turns pages.
 */
package io.legado.app.ui.book.read.page

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.data.entities.Book
import io.legado.app.help.config.ReadBookConfigProviders
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.model.resolveBakedReadingBgSource
import io.legado.app.ui.book.read.ReadBookEvents
import io.legado.app.ui.book.read.ReadBookViewModelShared
import io.legado.app.ui.book.read.ReadConfigChange
import io.legado.app.ui.book.read.config.ReadTipConfig
import io.legado.app.ui.book.read.page.delegate.rememberPageDelegate
import io.legado.app.ui.book.read.page.entities.PageDirectionShared
import io.legado.app.ui.book.read.page.entities.TextPage
import io.legado.app.ui.book.read.page.entities.column.ImageColumn
import io.legado.app.ui.book.read.page.entities.column.TextColumn
import io.legado.app.ui.book.read.openReviewAt
import io.legado.app.ui.book.read.page.provider.SkiaTextMeasurer
import io.legado.app.ui.compose.platform.AppShortcut
import io.legado.app.ui.compose.platform.AppShortcutHandler
import io.legado.app.ui.compose.platform.hasActiveBackLayer
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.reader.ReaderPopups
import io.legado.app.ui.route.TextLayoutConfig
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontSlant
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.Paint
import java.io.File

/** Changes after which the header and footer tips are drawn again: text colour, tip slots, modes and colour. */
internal val tipRefreshChanges = setOf(ReadConfigChange.STYLE, ReadConfigChange.CHAPTER_LAYOUT)

/**
 * Keys routed to the page; Spacebar and PageDown have no case of their own below and turn forward.
 */
private val pageKeys = listOf(Key.PageDown, Key.PageUp, Key.Spacebar, Key.B, Key.C, Key.F).map { AppShortcut(it) }

@Composable
fun ReadViewComposable(
    viewModel: ReadBookViewModelShared,
    batteryLevel: Int,
    clockText: String,
    onPageClick: (TextColumn) -> Unit,
    onImageLongPress: (String, Float, Float) -> Unit,
    onPageAction: (Int) -> Unit,
    onTextSelection: (String, Offset?) -> Unit,
    onDismissTextActionMenu: () -> Unit,
    isOverlayVisible: () -> Boolean,
    onTextAreaMeasured: ((IntSize) -> Unit)?,
    selection: PageSelectionState,
) {
    // Counts config-change events of every kind. Each tick rebuilds PageStyle and re-remembers the
    // tips.
    var styleTick by remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) { ReadBookEvents.configChange.collect { styleTick++ } }
    // PageStyle reads the style once, when it is built, so only a new tick refreshes colours and
    // background.
    val style = remember(styleTick) { PageStyle() }
    // Keyed by bgPath, so the image is decoded again only when the path changes. Reading and
    // decoding run on the IO dispatcher.
    val bgImage by produceState<ImageBitmap?>(null, style.bgPath) {
        value = style.bgPath?.let { p ->
            withContext(ioDispatcher) {
                // Any failure in reading or decoding yields null, and then only the background
                // colour shows.
                runCatching { org.jetbrains.skia.Image.makeFromEncoded(File(resolveBakedReadingBgSource(p)).readBytes()).toComposeImageBitmap() }.getOrNull()
            }
        }
    }
    val cfg by viewModel._layoutConfig.collectAsState()
    // Glyph caches are rebuilt only when one of these five fields changes; other layout changes
    // keep them.
    val fonts = remember(cfg.textFontPath, cfg.contentWeight, cfg.titleWeight, cfg.textSizePx, cfg.titleSizePx) { PageFonts(cfg) }
    val book by viewModel.book.collectAsState()
    val msg by viewModel.readBook.msg.collectAsState()
    val curChapter by viewModel.readBook.curTextChapter.collectAsState()
    val delegate = rememberPageDelegate(viewModel)
    val window = viewModel.pageWindow

    // Tips
    val tips = remember(styleTick) { ReadTipConfig }
    // Defaults to 1 when there is no chapter, so the progress division below never divides by
    // zero.
    val pageCount = curChapter?.pages?.size ?: 1
    val pageIndex = viewModel.durPageIndex
    val chapterSize = viewModel.readBook.chapterSize
    // Whole chapters read plus the fraction through this chapter, over all chapters. For example,
    // chapter index 4, page index 1 of 5 and 10 chapters give (4 + 2/5) × 100 / 10 = "44.0%". It
    // is empty when there are no chapters.
    val progress = if (chapterSize == 0) "" else
        "%.1f%%".format((viewModel.durChapterIndex.collectAsState().value + (pageIndex + 1f) / pageCount) * 100f / chapterSize)
    // Kinds match the indices of ReadTipConfig.tipNames; 0 and unknown kinds show nothing.
    fun tip(kind: Int): String = when (kind) {
        1 -> window.cur?.title.orEmpty()
        2 -> clockText
        3 -> "$batteryLevel%"
        4 -> "${pageIndex + 1}/$pageCount"
        5 -> progress
        6 -> "${pageIndex + 1}/$pageCount  $progress"
        7 -> book?.name.orEmpty()
        8 -> "$clockText  $batteryLevel%"
        else -> ""
    }
    // A stored colour of 0 means the text colour at 60% alpha.
    val tipColor = tips.getTipColor().takeIf { it != 0 }?.let { Color(it) } ?: style.text.copy(alpha = 0.6f)
    // The left text padding, in dp, pads both sides of the tip bars.
    val padH = with(LocalDensity.current) { cfg.paddingLeft.toDp() }

    // Input
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    // Width of the text area alone, set by onSizeChanged. Taps are split into thirds of it, and
    // selection x is clamped to it.
    var areaWidth by remember { mutableFloatStateOf(0f) }
    val handleRadius = with(LocalDensity.current) { 16.dp.toPx() }
    // The gesture handlers live across recompositions and read these State values on each event,
    // so they always call the newest lambdas without restarting.
    val showSelectionMenu = rememberUpdatedState {
        // The menu is anchored at the end handle.
        selection.handlePoints()?.let { onTextSelection(selection.selectedText, it.second) }
        Unit
    }
    // An image under the press opens the image menu and sets a flag on the selection. A press on
    // text of a normal page selects there. Message pages and empty spots do nothing.
    val onLongPress = rememberUpdatedState { x: Float, y: Float ->
        val page = viewModel.pageWindow.cur
        val image = page?.let { columnAt(it, x, y) } as? ImageColumn
        when {
            image != null -> {
                selection.imageMenuShowing = true
                onImageLongPress(image.src, x, y)
            }
            page != null && !page.isMsgPage -> selection.selectAt(page, x, y)
        }
        Unit
    }
    val onDismissMenu = rememberUpdatedState(onDismissTextActionMenu)
    // A review marker wins first, then the outer thirds turn pages. The middle third reports the
    // column under the tap, or an empty TextColumn when there is none.
    val onTap = rememberUpdatedState { x: Float, y: Float ->
        when {
            viewModel.openReviewAt(x, y) -> Unit
            x < areaWidth / 3 -> delegate.turn(PageDirectionShared.PREV)
            x > areaWidth * 2 / 3 -> delegate.turn(PageDirectionShared.NEXT)
            else -> onPageClick(viewModel.pageWindow.cur?.let { columnAt(it, x, y) } as? TextColumn ?: TextColumn(0f, 0f, ""))
        }
    }
    val onClick = rememberUpdatedState(onPageClick)
    val overlay = rememberUpdatedState(isOverlayVisible)
    val handleAt = rememberUpdatedState { x: Float, y: Float -> selection.handleAt(x, y, handleRadius) }
    val dragHandle = rememberUpdatedState { h: SelectionHandle, x: Float, y: Float -> selection.dragHandle(h, x, y, areaWidth) }
    val delegateState = rememberUpdatedState(delegate)
    // zero fills both pixel-offset slots of the two handlers. noBound, at Float.MAX_VALUE, fills
    // the touch handler's gesture-bound slot.
    val zero = remember { mutableIntStateOf(0) }
    val width = rememberUpdatedState(areaWidth)
    val noBound = remember { mutableFloatStateOf(Float.MAX_VALUE) }
    // Rebuilt only when the selection object changes; every other input reaches it through the
    // State values above.
    val touch = remember(selection) {
        PageGestureInputHandler(
            scope, selection, haptic, noBound, onLongPress, handleAt, onDismissMenu, delegateState, dragHandle,
            zero, zero, width, showSelectionMenu, onTap,
        )
    }
    // A mouse click with no column becomes an empty TextColumn, as with taps.
    val mouse = remember(delegate, selection) {
        PageMouseGestureHandler(
            delegate, { onClick.value(it ?: TextColumn(0f, 0f, "")) }, { x, y -> onLongPress.value(x, y) },
            { overlay.value() }, selection, onDismissMenu, zero, zero, width, handleAt, dragHandle, showSelectionMenu,
        )
    }
    // Active only while no overlay and no back layer is showing. PageUp turns back, B, C and F
    // pass their fixed action numbers, and every other key turns forward.
    AppShortcutHandler(pageKeys, { !isOverlayVisible() && !hasActiveBackLayer() }) {
        when (it.key) {
            Key.PageUp -> delegate.turn(PageDirectionShared.PREV)
            Key.B -> onPageAction(7)
            Key.C -> onPageAction(10)
            Key.F -> onPageAction(11)
            else -> delegate.turn(PageDirectionShared.NEXT)
        }
    }

    Box(Modifier.fillMaxSize().background(style.bg)) {
        bgImage?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        Column(Modifier.fillMaxSize()) {
            // Mode 0 is "Show"; any other value leaves the bar out, and the text area takes its
            // height.
            if (tips.getHeaderMode() == 0) {
                TipBar(tip(tips.getTipHeaderLeft()), tip(tips.getTipHeaderMiddle()), tip(tips.getTipHeaderRight()), tipColor, padH)
            }
            Box(
                Modifier.weight(1f).fillMaxWidth()
                    .onSizeChanged {
                        // Measured inside the column, so the tip bars are not part of this width.
                        areaWidth = it.width.toFloat()
                        onTextAreaMeasured?.invoke(it)
                    }
                    .pointerInput(touch, touch)
                    .pointerInput(mouse, mouse),
            ) {
                // The delegate chooses which pages of the window to draw and calls PageCanvas for
                // each.
                delegate.Render { page -> PageCanvas(page, style, bgImage, fonts, selection, book, msg) }
                ReaderPopups()
            }
            if (tips.getFooterMode() == 0) {
                TipBar(tip(tips.getTipFooterLeft()), tip(tips.getTipFooterMiddle()), tip(tips.getTipFooterRight()), tipColor, padH)
            }
        }
    }
}

/** Colours and background of the current reading style. */
private class PageStyle {
    private val c = ReadBookConfigProviders.get().durConfig
    /**
     * A stored colour of 0 falls back to opaque white.
     */
    val bg = Color(c.curBgColor().takeIf { it != 0 } ?: 0xFFFFFFFF.toInt())
    val text = Color(c.curTextColor())
    /**
     * Kept only when it names an existing regular file, so no decode is tried for a missing image.
     */
    val bgPath = c.curBgImageSource()?.takeIf { File(it).isFile }
}

@Composable
private fun TipBar(left: String, middle: String, right: String, color: Color, padH: androidx.compose.ui.unit.Dp) {
    // Three equal cells aligned start, centre and end; text too long for its third is cut with an
    // ellipsis.
    Row(Modifier.fillMaxWidth().height(24.dp).padding(horizontal = padH), verticalAlignment = Alignment.CenterVertically) {
        listOf(left to TextAlign.Start, middle to TextAlign.Center, right to TextAlign.End).forEach { (t, align) ->
            Text(t, Modifier.weight(1f), color, 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = align)
        }
    }
}

/** A font and, per character it lacks, the system font that has it. */
private class GlyphFont(fontPath: String, weight: Int, size: Float) {
    /**
     * Weight is clamped to the 100–900 range before the typeface is looked up.
     */
    private val style = FontStyle(weight.coerceIn(100, 900), 5, FontSlant.UPRIGHT)
    private val main = Font(SkiaTextMeasurer.typeface(fontPath, style), size)
    private val fonts = HashMap<Int, Font>()

    /**
     * Cached per code point. Control characters below 32, and characters the main font has a glyph
     * for (glyph id not 0), use the main font. Any other character asks the system for a font of
     * the same style with that character, at the same size, and falls back to the main font if
     * none is found.
     */
    fun fontFor(cp: Int): Font = fonts.getOrPut(cp) {
        if (cp < 32 || main.getUTF32Glyphs(intArrayOf(cp))[0].toInt() != 0) main
        else FontMgr.default.matchFamilyStyleCharacter(null, style, null, cp)?.let { Font(it, main.size) } ?: main
    }
}

private class PageFonts(cfg: TextLayoutConfig) {
    /**
     * Body and title share one font file and differ only in weight and size.
     */
    val body = GlyphFont(cfg.textFontPath, cfg.contentWeight, cfg.textSizePx)
    val title = GlyphFont(cfg.textFontPath, cfg.titleWeight, cfg.titleSizePx)
}

/**
 * Exact hit: the first line whose vertical span holds y, then its first column whose span holds x.
 * Gaps between lines or columns give null; unlike selection hits, nothing snaps to the nearest
 * column.
 */
private fun columnAt(page: TextPage, x: Float, y: Float) =
    page.lines.firstOrNull { y >= it.lineTop && y <= it.lineBottom }?.columns?.firstOrNull { x >= it.start && x <= it.end }

@Composable
private fun PageCanvas(
    page: TextPage?,
    style: PageStyle,
    bgImage: ImageBitmap?,
    fonts: PageFonts,
    selection: PageSelectionState,
    book: Book?,
    msg: String?,
) {
    // Tied to the page, so a new page starts with no images loaded.
    val images = remember(page) { mutableStateMapOf<String, ImageBitmap>() }
    // Needs a book. Each image is stored under its src as it loads, and each store redraws the
    // canvas.
    LaunchedEffect(page, book) {
        val b = book ?: return@LaunchedEffect
        page?.lines?.flatMap { it.columns }?.filterIsInstance<ImageColumn>()?.forEach { c ->
            ReaderImages.load(b, c.src)?.let { images[c.src] = it }
        }
    }
    val accent = AppTheme.colors.accent
    Box(Modifier.fillMaxSize().background(style.bg)) {
        bgImage?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        // With no page, the message shows. With a page of no lines, the page's text shows, or the
        // message when that text is blank.
        if (page == null || page.lines.isEmpty()) {
            Text(
                if (page == null) msg.orEmpty() else page.text.ifBlank { msg.orEmpty() },
                Modifier.align(Alignment.Center).padding(24.dp), style.text, 18.sp, textAlign = TextAlign.Center,
            )
        } else Canvas(Modifier.fillMaxSize()) {
            val paint = Paint().apply { color = style.text.toArgb(); isAntiAlias = true }
            drawIntoCanvas { canvas ->
                for (line in page.lines) {
                    val font = if (line.isTitle) fonts.title else fonts.body
                    for (col in line.columns) {
                        // Blank columns are skipped. The font is picked by the column's first code
                        // point alone, and the text is drawn on the line's baseline, shifted by
                        // drawOffsetX.
                        if (col is TextColumn && col.text.isNotBlank()) {
                            canvas.nativeCanvas.drawString(col.text, col.start + col.drawOffsetX, line.lineBase, font.fontFor(col.text.codePointAt(0)), paint)
                        }
                    }
                }
            }
            // Images are drawn over the text, stretched to the column's width and the line's
            // height. Images not yet loaded are skipped until their entry appears.
            for (line in page.lines) for (col in line.columns) {
                if (col !is ImageColumn) continue
                val img = images[col.src] ?: continue
                drawImage(
                    img, dstOffset = IntOffset(col.start.toInt(), line.lineTop.toInt()),
                    dstSize = IntSize((col.end - col.start).toInt(), (line.lineBottom - line.lineTop).toInt()),
                )
            }
            // Checked by identity, so a neighbouring page drawn by the delegate does not show this
            // page's selection.
            if (selection.page === page && selection.isActive) {
                page.lines.forEachIndexed { l, line ->
                    line.columns.forEachIndexed { c, col ->
                        if (selection.contains(l, c)) {
                            // Each selected column gets a 30% accent box covering the full line
                            // height.
                            drawRect(accent.copy(alpha = 0.3f), Offset(col.start, line.lineTop), Rect(col.start, line.lineTop, col.end, line.lineBottom).size)
                        }
                    }
                }
                // Circles of radius 7 dp, centred 7 dp below each handle point, so they hang just
                // under the line.
                selection.handlePoints()?.let { (s, e) ->
                    listOf(s, e).forEach { drawCircle(accent, 7.dp.toPx(), it + Offset(0f, 7.dp.toPx())) }
                }
            }
        }
        // Drawn last, above the text and the selection, for any non-null page.
        if (page != null) io.legado.app.ui.book.read.page.overlay.PageOverlays(page)
    }
}
