/*
 * Lays out a chapter's pre-measured paragraphs as a list of TextPage objects. It walks the
 * paragraphs in order and places title lines, image lines and body lines at a running vertical
 * offset, durY. A local closure decides when the current page is full: in double-page mode it
 * moves to the right half, and otherwise it finishes the page through onPageCompleted and starts a
 * new one. A shared StringBuilder collects each page's text, and its length gives every line its
 * pagePosition and chapterPosition. Helpers turn words and widths into columns, can spread
 * leftover width for full justification, and pull overflowing lines back inside the visible width.
 */
package io.legado.app.ui.book.read.page.provider

import io.legado.app.ui.book.read.page.entities.TextLine
import io.legado.app.ui.book.read.page.entities.TextPage
import io.legado.app.ui.book.read.page.entities.column.ImageColumn
import io.legado.app.ui.book.read.page.entities.column.TextColumn
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlin.math.roundToInt

/**
 * Stateless singleton: all layout state lives in locals of paginate, so concurrent calls do not
 * share anything.
 */
object PaginationEngine {

    /**
     * 构建整章的分页结果。
     */
    suspend fun paginate(
        paragraphs: List<ParagraphLineMetrics>,
        config: PaginationConfig,
        callback: TextLayoutCallback? = null
    ): ArrayList<TextPage> {
        // durY is measured from the top of the visible area without paddingTop, which is added
        // only when a line's lineTop is set; absStartX is the left edge of the current half in
        // double-page mode.
        val pages = arrayListOf<TextPage>()
        var durY = 0f
        var absStartX = config.paddingLeft
        var textPage = TextPage()
        val sb = StringBuilder()

        // 列工厂（外部注入或默认）
        val columnFactory: ColumnFactory = config.columnFactory ?: DefaultColumnFactory

        // Chapter-wide body text height, used for the spacing after image paragraphs and copied
        // onto every finished page.
        val contentPaintTextHeight = config.textHeight

        // Passing -1f forces a break regardless of height, which is how title and SINGLE image
        // handling start a fresh page.
        suspend fun prepareNextPageIfNeed(requestHeight: Float) {
            if (requestHeight > config.visibleHeight || requestHeight == -1f) {
                // Keeps the page height at least as tall as the content placed so far before the
                // page or its left half is closed.
                if (textPage.height < durY) textPage.height = durY
                // 双页处理：左页排满后转到右页继续排版
                if (config.doublePage && absStartX < config.viewWidth / 2) {
                    textPage.leftLineSize = textPage.lineSize
                    absStartX = config.viewWidth / 2 + config.paddingLeft
                    durY = 0f
                    return
                }
                // A page that never reached the right half counts all its lines as left lines.
                if (textPage.leftLineSize == 0) textPage.leftLineSize = textPage.lineSize
                textPage.text = sb.toString() //补全前面页的排版数据
                // Cancellation is checked only at page boundaries and once per paragraph, so a
                // cancelled job stops before more pages are emitted.
                currentCoroutineContext().ensureActive() //使用ensureActive()，遇到协程被 cancel 时代码自动中断
                callback?.ensureActive() //当callback不为空时再次 ensureActive() ，以便外部监听直接中断协程
                onPageCompleted(textPage, pages, config, contentPaintTextHeight, callback)
                // The page object and text buffer are replaced, not reset, because the finished
                // page has already been added to pages.
                textPage = TextPage()
                sb.clear()
                absStartX = config.paddingLeft
                durY = 0f
            }
        }

        /**
         * 本段落是否为标题段落、是否整页为空、isImage
         */
        paragraphs.forEachIndexed { i, metrics ->
            currentCoroutineContext().ensureActive() //使用ensureActive()，遇到协程被 cancel 时代码自动中断
            // Empty paragraphs add no lines, no height and no newline to the page text.
            if (metrics.isEmpty) return@forEachIndexed

            // 标题
            if (metrics.isTitle) {
                // Consecutive title paragraphs are separated by paragraph spacing, and only the
                // last one gets titleBottomSpacing.
                val isNextParagraphLineTitle =
                    paragraphs.getOrNull(i + 1)?.isTitle == true

                // 标题行距处理
                if (config.emptyContent && pages.isEmpty()) {
                    // With empty chapter content on the first page, a title on a blank page is
                    // centred vertically. For example, visibleHeight 1000 and 2 lines of 50 give
                    // startY 450, unless titleTopSpacing is larger.
                    if (textPage.lineSize == 0) {
                        // 空内容首页：标题居中
                        val titleHeight = metrics.lineCount * metrics.textHeight
                        val startY = (config.visibleHeight - titleHeight) / 2
                        durY = if (startY > config.titleTopSpacing) startY else config.titleTopSpacing
                    } else {
                        // 页面已有内容：整体上移已有行
                        var textLayoutHeight = metrics.lineCount * metrics.textHeight
                        val firstLine = textPage.getLine(0)
                        // The upward shift is limited so the first existing line keeps
                        // titleTopSpacing. For example, lineTop 80 with spacing 30 reduces a 100
                        // shift to 50.
                        if (firstLine.lineTop < textLayoutHeight + config.titleTopSpacing) {
                            textLayoutHeight = firstLine.lineTop - config.titleTopSpacing
                        }
                        textPage.lines.forEach {
                            it.lineTop = it.lineTop - textLayoutHeight
                            it.lineBase = it.lineBase - textLayoutHeight
                            it.lineBottom = it.lineBottom - textLayoutHeight
                        }
                        // durY moves by the same amount as the lines, so the title is placed
                        // directly after the shifted content.
                        durY -= textLayoutHeight
                    }
                } else if (pages.isEmpty() && textPage.lines.isEmpty()) {
                    // 章节开头：加上标题上方间距
                    if (config.imageStyle?.uppercase() == "SINGLE") {
                        val startY = (config.visibleHeight - metrics.lineCount * metrics.textHeight) / 2
                        durY = if (startY > config.titleTopSpacing) startY else config.titleTopSpacing
                    } else {
                        durY += config.titleTopSpacing
                    }
                }

                // 标题段落行
                metrics.lines.forEach { line ->
                    val lineHeight = durY + line.textHeight
                    // The break check runs before the line is built, so a line that would pass
                    // visibleHeight starts the next page or half.
                    prepareNextPageIfNeed(lineHeight)

                    val textLine = TextLine(isTitle = true)
                    textLine.paragraphNum = line.paragraphNum
                    val centerLine = line.centerTitle || config.titleMode == 1 ||
                        config.emptyContent || config.imageStyle?.uppercase() == "SINGLE"
                    // Centred titles start at half the leftover width; for example, visibleWidth
                    // 1000 and desiredWidth 400 give startX 300.
                    val startX = if (centerLine) (config.visibleWidth - line.desiredWidth) / 2 else 0f
                    addCharsToLineNatural(
                        absStartX, columnFactory, config, textLine, line.words, startX,
                        line.widths, null, line.drawOffsets
                    )
                    if (config.doublePage) textLine.leftLine = absStartX < config.viewWidth / 2
                    textLine.text = line.text
                    textLine.lineTop = config.paddingTop + durY
                    textLine.lineBottom = textLine.lineTop + line.textHeight
                    textLine.lineBase = textLine.lineBottom - line.descent
                    textLine.isParagraphEnd = line.isParagraphEnd
                    // Positions are taken before the text is appended, so they point at the line's
                    // first character.
                    textLine.chapterPosition = calcChapterPosition(pages, sb.length)
                    textLine.pagePosition = sb.length
                    sb.append(line.text)
                    textPage.addLine(textLine)
                    // lineSpacingExtra acts as a multiplier on the line's text height, not as an
                    // added gap.
                    durY += line.textHeight * config.lineSpacingExtra
                    // 更新页面高度
                    if (textPage.height < durY) {
                        textPage.height = durY
                    }
                }

                // 标题收尾
                if (!isNextParagraphLineTitle) {
                    durY += config.titleBottomSpacing
                    sb.append("\n")
                    // 图片单页模式下，标题后另起一页
                    if (config.imageStyle?.uppercase() == "SINGLE" &&
                        !config.emptyContent && textPage.lines.isNotEmpty()
                    ) {
                        // In SINGLE image mode the title closes its page, so the following content
                        // starts on a new page.
                        prepareNextPageIfNeed(-1f)
                    }
                } else {
                    // paragraphSpacing is in tenths of the text height; for example, height 50 and
                    // spacing 8 add 40.
                    durY += metrics.textHeight * config.paragraphSpacing / 10f
                    sb.append("\n")
                }
                return@forEachIndexed
            }

            // 正文段落：图片段
            if (metrics.isImage) {
                val line = metrics.lines.first()
                val img = line.imageData
                    ?: error("图片段落缺 ImgData")
                // 图片样式：优先使用图片自身的 style
                val style = img.style.ifBlank { null } ?: config.imageStyle
                when (style?.uppercase()) {
                    "FULL" -> {
                        // 图片超出剩余高度时分页
                        if (line.imageHeight > config.visibleHeight - durY) {
                            prepareNextPageIfNeed(durY + line.imageHeight)
                        }
                    }
                    "SINGLE" -> {
                        // 单页显示：当前页已有内容时另起一页，图片垂直居中
                        if (durY > 0f || textPage.lines.isNotEmpty()) {
                            prepareNextPageIfNeed(-1f)
                        }
                        // After any needed break, the image's top is set so it is centred in the
                        // visible height.
                        durY = (config.visibleHeight - line.imageHeight) / 2f
                    }
                    else -> {
                        // 没定义单页显示：前置判断
                        prepareNextPageIfNeed(durY + line.imageHeight)
                    }
                }
                val textLine = TextLine(isImage = true)
                // The image counts as one character, a single space, in both the line text and the
                // page text, keeping later positions aligned.
                textLine.text = " "
                textLine.lineTop = durY + config.paddingTop
                textLine.lineBottom = durY + line.imageHeight + config.paddingTop
                // Images narrower than the visible width are centred horizontally; wider ones
                // start at the left edge.
                val imgStartX = if (config.visibleWidth > line.imageWidth) {
                    (config.visibleWidth - line.imageWidth) / 2f
                } else 0f
                textLine.addColumn(ImageColumn(
                    absStartX + imgStartX, absStartX + imgStartX + line.imageWidth,
                    img.src, img.onclick
                ))
                if (config.doublePage) textLine.leftLine = absStartX < config.viewWidth / 2
                textLine.chapterPosition = calcChapterPosition(pages, sb.length)
                textLine.pagePosition = sb.length
                sb.append(" ")
                textPage.addLine(textLine)
                durY += line.imageHeight
                // SINGLE：图片独占一页，后续内容另起新页
                if (style?.uppercase() == "SINGLE") {
                    // Setting durY to the full visible height makes the next line's break check
                    // exceed the page, so nothing shares the page with the image.
                    durY = config.visibleHeight.toFloat()
                } else {
                    durY += contentPaintTextHeight * config.paragraphSpacing / 10f
                }
                return@forEachIndexed
            }

            // 普通正文段落
            metrics.lines.forEachIndexed { lineIndex, line ->
                val isLastLine = lineIndex == metrics.lines.lastIndex
                val lineHeight = durY + line.textHeight
                prepareNextPageIfNeed(lineHeight)

                val textLine = TextLine(isTitle = false)
                textLine.paragraphNum = line.paragraphNum

                // 段落缩进
                val startX = if (line.indentLength > 0 && line.indentWidth > 0f) {
                    // The indent columns occupy the start of the line, and the returned width
                    // becomes the x where the words begin.
                    addIndentChars(absStartX, config, textLine, line.indentLength, line.indentWidth)
                } else 0f

                // The column factory receives a new mutable copy of the line's images, or null
                // when there are none.
                val images = if (line.images.isNotEmpty()) line.images.toMutableList() else null
                // The last line of a paragraph is never stretched, so paragraphs end ragged even
                // when full justification is on.
                if (!isLastLine && config.textFullJustify) {
                    addCharsToLineMiddle(config,absStartX,  columnFactory, textLine, line.words,
                        line.desiredWidth, startX, line.widths, images, line.drawOffsets)
                } else {
                    addCharsToLineNatural(absStartX, columnFactory, config, textLine, line.words,
                        startX, line.widths, images, line.drawOffsets)
                }
                if (config.doublePage) textLine.leftLine = absStartX < config.viewWidth / 2
                textLine.text = line.text
                textLine.lineTop = config.paddingTop + durY
                textLine.lineBottom = textLine.lineTop + line.textHeight
                textLine.lineBase = textLine.lineBottom - line.descent
                textLine.isParagraphEnd = line.isParagraphEnd
                textLine.chapterPosition = calcChapterPosition(pages, sb.length)
                textLine.pagePosition = sb.length
                sb.append(line.text)
                textPage.addLine(textLine)
                durY += line.textHeight * config.lineSpacingExtra
                // 更新页面高度
                if (textPage.height < durY) {
                    textPage.height = durY
                }
            }
            // The same tenths-based paragraph spacing as for titles, followed by a newline that
            // also shifts later pagePositions.
            durY += metrics.textHeight * config.paragraphSpacing / 10f
            sb.append("\n")
        }

        // 边界情况：最后的页面
        if (textPage.lineSize > 0) {
            // 加上末尾补充高度
            if (textPage.height < durY + config.endPadding) {
                textPage.height = durY + config.endPadding
            } else {
                textPage.height += config.endPadding
            }
            textPage.text = sb.toString()
            onPageCompleted(textPage, pages, config, contentPaintTextHeight, callback)
        }

        // 空页兜底
        if (pages.isEmpty()) {
            pages.add(
                TextPage(
                    text = "",
                    title = config.displayTitle,
                    chapterSize = config.chapterSize,
                    chapterIndex = config.chapterIndex
                )
            )
        }
        return pages
    }

    // region helpers

    private fun onPageCompleted(
        textPage: TextPage, pages: MutableList<TextPage>,
        config: PaginationConfig, contentPaintTextHeight: Float,
        callback: TextLayoutCallback?
    ) {
        // The index equals the page count before the add, so pages are numbered 0, 1, 2 in order.
        textPage.index = pages.size
        textPage.chapterIndex = config.chapterIndex
        textPage.chapterSize = config.chapterSize

        textPage.title = config.displayTitle
        textPage.doublePage = config.doublePage

        textPage.paddingTop = config.paddingTop
        textPage.textBottomJustify = config.textBottomJustify

        textPage.visibleHeight = config.visibleHeight
        textPage.visibleBottom = config.paddingTop + config.visibleHeight //底部标记
        textPage.contentPaintTextHeight = contentPaintTextHeight
        textPage.lineSpacingExtra = config.lineSpacingExtra

        if (textPage.leftLineSize == 0) textPage.leftLineSize = textPage.lineSize

        // Line positions and render height are refreshed only after all lines and page metrics are
        // set, and render height only for non-empty pages.
        textPage.upLinesPosition()

        if (textPage.lineSize > 0) {
            textPage.upRenderHeight()
        }
        pages.add(textPage)
        // The callback is notified after the page is added, so pages already holds it when the
        // listener runs.
        callback?.onPageCompleted()
    }

    /**
     * Continues the chapter offset from the previous page's last line: its position, plus its
     * length, plus 1 for a paragraph end. For example, 100 + 20 + 1 with sbLength 5 gives 126;
     * with no earlier page the base is 0.
     */
    private fun calcChapterPosition(pages: MutableList<TextPage>, sbLength: Int): Int {
        val last = pages.lastOrNull()
        val prev = last?.lines?.lastOrNull()
        val base = if (prev != null) {
            prev.chapterPosition + prev.charSize + (if (prev.isParagraphEnd) 1 else 0)
        } else 0
        return base + sbLength
    }

    private fun addIndentChars(
        absStartX: Int, config: PaginationConfig, textLine: TextLine,
        indentLength: Int, indentWidth: Float
    ): Float {
        if (indentLength <= 0) return 0f
        // The indent width is split evenly; for example, width 64 over 2 characters gives columns
        // at 0–32 and 32–64, and the method returns 64.
        val indentCharWidth = indentWidth / indentLength
        var sx = 0f
        for (count in 0 until indentLength) {
            val x1 = sx + indentCharWidth
            textLine.addColumn(TextColumn(absStartX + sx, absStartX + x1,
                config.indentChar))
            sx = x1
            textLine.indentWidth = sx
        }
        textLine.indentSize = indentLength
        return sx
    }

    private fun exceed(absStartX: Int, config: PaginationConfig, textLine: TextLine, words: List<String>) {
        // A one-word line is left as is, even if it is wider than the visible width.
        if (words.size < 2) return //只有一个字符不处理
        val visibleEnd = absStartX + config.visibleWidth
        val endRoundX: Int
        val indexEnd: Int
        val columns = textLine.columns
        // 忽略空格
        if (words.last() == " ") {
            indexEnd = words.size - 1
            endRoundX = columns[columns.lastIndex - 1].end.roundToInt()
        } else {
            indexEnd = words.size
            endRoundX = columns.last().end.roundToInt()
        }
        if (endRoundX > visibleEnd) {
            textLine.exceed = true
            // The overflow is divided by integer division. For example, visibleEnd 1040 and
            // endRoundX 1050 over 5 words give shiftPerWord 2, so shifts run from 10 at index 0 down
            // to 2 at the last index.
            val shiftPerWord = (endRoundX - visibleEnd) / indexEnd
            for (index in 0 until indexEnd) {
                val column = textLine.getColumnReverseAt(index, words.size - indexEnd)
                val shift = shiftPerWord * (indexEnd - index)
                column.start -= shift
                column.end -= shift
            }
        }
    }

    private fun addCharsToLine(
        columnFactory: ColumnFactory, absStartX: Int, textLine: TextLine, s: String,
        xStart: Float, xEnd: Float, imgList: MutableList<ImgData>?, drawOffsetX: Float
    ) {
        // The factory builds the column, text or image, from the word and its x range relative to
        // absStartX.
        val column = columnFactory.createColumn(absStartX, s, xStart, xEnd, imgList,
            textLine.paragraphNum, drawOffsetX)
        textLine.addColumn(column)
    }

    /**
     * 自然排版
     */
    private fun addCharsToLineNatural(
        absStartX: Int, columnFactory: ColumnFactory, config: PaginationConfig, textLine: TextLine, words: List<String>,
        startX: Float, textWidths: List<Float>, imgList: MutableList<ImgData>?, drawOffsets: List<Float>?
    ) {
        // Words are placed one after another at their measured widths, with no extra spacing.
        textLine.startX = absStartX + startX
        var x = startX
        for (index in words.indices) {
            val s = words[index]
            val cw = textWidths[index]
            val e = x + cw
            addCharsToLine(columnFactory, absStartX, textLine, s, x, e, imgList,
                drawOffsets?.get(index) ?: 0f)
            x = e
        }
        //防止排版导致的超出边界
        exceed(absStartX, config, textLine, words)
    }

    /**
     * 两端对齐计算
     */
    private fun addCharsToLineMiddle(
        config: PaginationConfig, absStartX: Int, columnFactory: ColumnFactory, textLine: TextLine, words: List<String>,
        desiredWidth: Float, startX: Float, textWidths: List<Float>, imgList: MutableList<ImgData>?, drawOffsets: List<Float>?
    ) {
        // Without full justification this is identical to natural layout.
        if (!config.textFullJustify) {
            addCharsToLineNatural(absStartX, columnFactory, config, textLine, words, startX, textWidths, imgList, drawOffsets)
            return
        }
        textLine.startX = absStartX + startX
        // The leftover width to spread across gaps; for example, 1000 − 64 − 900 leaves 36.
        val residualWidth = config.visibleWidth - startX - desiredWidth
        val gapMask = JustifySpacing.classifyGaps(words)
        val jp = JustifySpacing.distribute(
            residualWidth, gapMask, config.cnCharWidth, textWidths
        )
        var x = startX
        for (index in words.indices) {
            val cw = textWidths[index]
            // A null result or a missing index adds no extra width after that word.
            val e = x + cw + (jp?.getOrElse(index) { 0f } ?: 0f)
            addCharsToLine(columnFactory, absStartX, textLine, words[index], x, e,
                imgList, drawOffsets?.get(index) ?: 0f)
            x = e
        }
        //防止排版导致的超出边界
        exceed(absStartX, config, textLine, words)
    }
    // endregion
}
