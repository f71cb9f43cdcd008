/*
 * The text reader's view model: loads chapter texts, lays them out into pages for the measured text
 * area, keeps the previous, current and next chapters laid out around the reading position, and
 * moves that position page by page and chapter by chapter. Chapter loads run on its scope; a page
 * turn is a plain call that only swaps laid-out chapters under syncLock.
 */
package io.legado.app.ui.book.read

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.BookProgress
import io.legado.app.data.entities.BookSource
import io.legado.app.help.book.BookChapterLoader
import io.legado.app.help.book.BookContent
import io.legado.app.help.book.BookStorageProviders
import io.legado.app.help.book.ContentProcessorProviders
import io.legado.app.help.book.isLocal
import io.legado.app.help.config.ReadBookConfigProviders
import io.legado.app.model.ReadBookShared
import io.legado.app.ui.book.read.page.ReaderImages
import io.legado.app.ui.book.read.page.delegate.PageDelegateCompose
import io.legado.app.ui.book.read.page.entities.TextChapterShared
import io.legado.app.ui.book.read.page.entities.TextPage
import io.legado.app.ui.book.read.page.provider.PaginationConfig
import io.legado.app.ui.book.read.page.provider.PaginationEngine
import io.legado.app.ui.book.read.page.provider.ParagraphLayout
import io.legado.app.ui.book.read.page.provider.SimpleTextMeasurer
import io.legado.app.ui.book.read.page.provider.TextMeasurer
import io.legado.app.ui.book.read.page.provider.TextMeasurerProviders
import io.legado.app.ui.route.TextLayoutConfig
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** The loading entry point other pieces reload a chapter through. */
interface ReadBookViewModelPort {
    fun loadChapter(index: Int, forceReload: Boolean = false, reloadFromCache: Boolean = false)
}

/** One job per key: launching again under a key cancels the job before it. */
class LoadGuard(private val scope: CoroutineScope) {
    private val jobs = HashMap<Any, Job>()

    fun launch(key: Any, block: suspend () -> Unit): Job = synchronized(jobs) {
        jobs.remove(key)?.cancel()
        scope.launch { block() }.also { jobs[key] = it }
    }
}

/** Where a search hit stands on its page; a hit running onto the next line ends at [charIndex2] there. */
data class SearchPosition(val pageIndex: Int, val lineIndex: Int, val charIndex: Int, val addLine: Int, val charIndex2: Int)

/** The pages drawn now and the ones a turn either way shows. */
data class PageWindow(val prev: TextPage? = null, val cur: TextPage? = null, val next: TextPage? = null)

class ReadBookViewModelShared(val readBook: ReadBookShared, val scope: CoroutineScope) : ReadBookViewModelPort {
    val book: StateFlow<Book?> get() = readBook.book
    val bookSource: StateFlow<BookSource?> get() = readBook.bookSource
    val durChapterIndex: StateFlow<Int> get() = readBook.durChapterIndex
    val curTextPage = MutableStateFlow<TextPage?>(null)

    /** Snapshot state, so a finished turn animation and the new pages show in the same frame. */
    var pageWindow by mutableStateOf(PageWindow())
        private set
    /** Index of the current page in the current chapter. */
    var durPageIndex by mutableStateOf(0)
        private set
    var pageDelegate: PageDelegateCompose? = null
    val _layoutConfig = MutableStateFlow(TextLayoutConfig())
    val processedContentCache = HashMap<Int, BookContent>()
    val syncLock = Any()
    val loadGuard = LoadGuard(scope)
    private var pendingToLast = -1
    /** The layout each laid-out chapter was made with, to tell stale ones after a style change. */
    private val layouts = java.util.WeakHashMap<TextChapterShared, TextLayoutConfig>()

    /** 0 cover, 1 slide, 2 simulation, 3 scroll, other none; a book may override the global one. */
    val pageAnim: Int get() = readBook.bookValue?.config?.pageAnim ?: ReadBookConfigProviders.get().pageAnim
    val isScrollPageAnim: Boolean get() = pageAnim == 3

    var charset: String?
        get() = readBook.bookValue?.charset
        set(value) {
            val b = readBook.bookValue ?: return
            b.charset = value
            scope.launch {
                AppDbProviders.get().bookDao.update(b)
                io.legado.app.model.fileBook.FileBookProviders.get().getHandler(b).clear()
                synchronized(syncLock) { processedContentCache.clear() }
                loadChapterWindow(durChapterIndex.value, resetPos = true)
            }
        }

    /** A new text area or style: every laid-out chapter is laid out again, keeping the position. */
    fun updateLayoutConfig(config: TextLayoutConfig) {
        if (config == _layoutConfig.value) return
        _layoutConfig.value = config
        if (readBook.bookValue != null) loadGuard.launch("window") { loadNeighborChapters() }
    }

    override fun loadChapter(index: Int, forceReload: Boolean, reloadFromCache: Boolean) {
        synchronized(syncLock) { processedContentCache.remove(index) }
        loadGuard.launch(index) {
            val b = readBook.bookValue ?: return@launch
            if (forceReload && !b.isLocal) readBook.chapterListValue?.getOrNull(index)?.let { BookStorageProviders.get().delContent(b, it) }
            loadContent(index)
        }
    }

    /** Loads chapter [index] around the position and places it in its slot. */
    suspend fun loadContent(index: Int, resetPageOffset: Boolean = false) {
        val b = readBook.bookValue ?: return
        val chapter = readBook.chapterListValue?.getOrNull(index) ?: return
        val cfg = _layoutConfig.first { it.viewWidth > 0 && it.visibleHeight > 0 }
        val textChapter = try {
            val content = synchronized(syncLock) { processedContentCache[index] } ?: run {
                val next = readBook.chapterListValue?.getOrNull(index + 1)?.url
                val text = BookChapterLoader.loadContent(b, chapter, readBook.bookSource.value, next)
                ContentProcessorProviders.get().get(b).getContent(b, chapter, text)
                    .also { synchronized(syncLock) { processedContentCache[index] = it } }
            }
            layout(b, chapter, content, cfg)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            messageChapter(b, chapter, "加载正文失败\n${e.localizedMessage ?: e}", cfg)
        }
        if (cfg != _layoutConfig.value) return
        synchronized(syncLock) {
            layouts[textChapter] = cfg
            val dur = durChapterIndex.value
            when (index) {
                dur -> {
                    readBook.curTextChapter.value = textChapter
                    if (resetPageOffset) readBook.durChapterPos.value = 0
                    if (pendingToLast == index) {
                        readBook.durChapterPos.value = textChapter.pages.last().startPos
                        pendingToLast = -1
                    }
                }
                dur - 1 -> readBook.prevTextChapter.value = textChapter
                dur + 1 -> readBook.nextTextChapter.value = textChapter
                else -> return
            }
            syncPageFlows()
        }
    }

    /**
     * Makes [index] the current chapter and loads it and its neighbours anew. Unless
     * [applyPageIndex], the old pages go at once; otherwise they show until the new ones are ready.
     */
    suspend fun loadChapterWindow(index: Int, resetPos: Boolean = false, applyPageIndex: Boolean = false) {
        val size = readBook.chapterSize
        if (size == 0) return
        val i = index.coerceIn(0, size - 1)
        synchronized(syncLock) {
            if (i != durChapterIndex.value || resetPos) readBook.durChapterPos.value = 0
            readBook.durChapterIndex.value = i
            if (!applyPageIndex) readBook.clearTextChapter()
            syncPageFlows()
        }
        for (k in listOf(i, i - 1, i + 1)) loadContent(k)
        readBook.saveRead()
    }

    /** Loads the current chapter and its neighbours where missing or laid out for another style. */
    suspend fun loadNeighborChapters() {
        val dur = durChapterIndex.value
        for (i in listOf(dur, dur - 1, dur + 1)) {
            val c = when (i) {
                dur -> readBook.curTextChapter.value
                dur - 1 -> readBook.prevTextChapter.value
                else -> readBook.nextTextChapter.value
            }
            val fresh = c != null && c.chapterIndex == i && synchronized(syncLock) { layouts[c] } == _layoutConfig.value
            if (!fresh) loadContent(i)
        }
        readBook.saveRead()
    }

    /** Lays chapter [index] out again from its processed text, as after a style change. */
    suspend fun relayoutFromCache(index: Int) = loadContent(index)

    fun loadChapterList(book: Book) {
        loadGuard.launch("toc") { newJobListLoad(book) }
    }

    suspend fun loadChapterListFromSource(book: Book): List<BookChapter> = fetchChapterListFromSource(book, bookSource.value)

    fun refreshCurrentChapter() = loadChapter(durChapterIndex.value, reloadFromCache = true)

    suspend fun refreshContentAll() {
        synchronized(syncLock) { processedContentCache.clear() }
        loadChapterWindow(durChapterIndex.value, applyPageIndex = true)
    }

    /** Reloads the book row (it may have been edited elsewhere) and the chapters around the position. */
    fun loadOrUpContent() {
        loadGuard.launch("window") {
            val b = readBook.bookValue ?: return@launch
            AppDbProviders.get().bookDao.getBook(b.bookUrl)?.let { readBook.book.value = it }
            refreshContentAll()
        }
    }

    /** Rebuilds the page window from the chapters and the position; call under [syncLock]. */
    fun syncPageFlows() {
        val cur = readBook.curTextChapter.value
        val dur = durChapterIndex.value
        val size = readBook.chapterSize
        val b = readBook.bookValue
        fun placeholder(i: Int) = if (b != null && i in 0 until size) loadingPage(i) else null
        val window = if (cur == null || cur.pages.isEmpty()) {
            durPageIndex = 0
            PageWindow(cur = placeholder(dur))
        } else {
            val idx = cur.pageIndexOf(readBook.durChapterPos.value)
            durPageIndex = idx
            PageWindow(
                cur.pages.getOrNull(idx - 1) ?: readBook.prevTextChapter.value?.pages?.lastOrNull() ?: placeholder(dur - 1),
                cur.pages[idx],
                cur.pages.getOrNull(idx + 1) ?: readBook.nextTextChapter.value?.pages?.firstOrNull() ?: placeholder(dur + 1),
            )
        }
        pageWindow = window
        curTextPage.value = window.cur
        ReadBookEvents.seekBarChange.tryEmit(Unit)
    }

    /** Next page, else the first page of the next chapter; false at the end of the book. */
    fun moveToNextPage(): Boolean {
        synchronized(syncLock) {
            val cur = readBook.curTextChapter.value ?: return false
            val next = cur.pages.getOrNull(durPageIndex + 1)
            if (next != null) {
                readBook.durChapterPos.value = next.startPos
                syncPageFlows()
                saveProgress()
                return true
            }
        }
        return moveToNextChapter(true)
    }

    fun moveToPrevPage(): Boolean {
        synchronized(syncLock) {
            val cur = readBook.curTextChapter.value ?: return false
            if (durPageIndex > 0) {
                readBook.durChapterPos.value = cur.pages[durPageIndex - 1].startPos
                syncPageFlows()
                saveProgress()
                return true
            }
        }
        return moveToPrevChapter(upContent = true, toLast = true)
    }

    fun moveToNextChapter(upContent: Boolean): Boolean {
        synchronized(syncLock) {
            val dur = durChapterIndex.value
            if (dur >= readBook.chapterSize - 1) return false
            readBook.prevTextChapter.value = readBook.curTextChapter.value
            readBook.curTextChapter.value = readBook.nextTextChapter.value
            readBook.nextTextChapter.value = null
            readBook.durChapterIndex.value = dur + 1
            readBook.durChapterPos.value = 0
            pendingToLast = -1
            syncPageFlows()
        }
        if (upContent) loadGuard.launch("window") { loadNeighborChapters() }
        return true
    }

    /** To the previous chapter, at its last page when [toLast]. */
    fun moveToPrevChapter(upContent: Boolean, toLast: Boolean = false): Boolean {
        synchronized(syncLock) {
            val dur = durChapterIndex.value
            if (dur <= 0) return false
            readBook.nextTextChapter.value = readBook.curTextChapter.value
            val prev = readBook.prevTextChapter.value
            readBook.curTextChapter.value = prev
            readBook.prevTextChapter.value = null
            readBook.durChapterIndex.value = dur - 1
            readBook.durChapterPos.value = if (toLast && prev != null) prev.pages.last().startPos else 0
            pendingToLast = if (toLast && prev == null) dur - 1 else -1
            syncPageFlows()
        }
        if (upContent) loadGuard.launch("window") { loadNeighborChapters() }
        return true
    }

    /** Moves to page [index] of the current chapter. */
    fun skipToPage(index: Int) = synchronized(syncLock) {
        val cur = readBook.curTextChapter.value ?: return@synchronized
        readBook.durChapterPos.value = cur.pages[index.coerceIn(0, cur.pages.lastIndex)].startPos
        syncPageFlows()
        saveProgress()
    }

    /** Opens chapter [index] at character [pos]. */
    fun openChapter(index: Int, pos: Int = 0) {
        loadGuard.launch("window") {
            loadChapterWindow(index, resetPos = true)
            synchronized(syncLock) {
                readBook.durChapterPos.value = pos
                syncPageFlows()
            }
            readBook.saveRead()
        }
    }

    private fun saveProgress() {
        loadGuard.launch("save") { readBook.saveRead() }
    }

    fun renameChapter(index: Int, title: String) {
        val b = readBook.bookValue ?: return
        scope.launch { renameChapterInDb(b, index, title) }
    }

    fun upBookSource(source: BookSource) {
        readBook.bookSource.value = source
    }

    fun replaceRuleChanged() {
        loadGuard.launch("window") {
            ContentProcessorProviders.get().upReplaceRules()
            synchronized(syncLock) { processedContentCache.clear() }
            loadChapterWindow(durChapterIndex.value, applyPageIndex = true)
        }
    }

    fun addToBookshelf(success: (() -> Unit)?) {
        val b = readBook.bookValue ?: return
        scope.launch { AddToBookshelfLambda(b, readBook.chapterListValue.orEmpty(), success).invokeSuspend() }
    }

    fun removeFromBookshelf(success: (() -> Unit)?) {
        val b = readBook.bookValue ?: return
        scope.launch {
            OnClearedLambda(b).invokeSuspend()
            success?.invoke()
        }
    }

    fun confirmSyncProgress(progress: BookProgress) = openChapter(progress.durChapterIndex, progress.durChapterPos)

    /** Declining a newer progress keeps the current one: nothing to change. */
    fun dismissSyncProgress() = Unit

    private fun measurer(size: Float, spacing: Float, font: String, weight: Int): TextMeasurer =
        TextMeasurerProviders.createOrNull(size, spacing, font, weight) ?: SimpleTextMeasurer(size, spacing)

    private suspend fun layout(b: Book, chapter: BookChapter, content: BookContent, cfg: TextLayoutConfig): TextChapterShared {
        val body = measurer(cfg.textSizePx, cfg.letterSpacingPx, cfg.textFontPath, cfg.contentWeight)
        val title = measurer(cfg.titleSizePx, cfg.letterSpacingPx, cfg.textFontPath, cfg.titleWeight)
        val metrics = ParagraphLayout.measure(
            content.title.takeIf { cfg.titleMode != 2 }, content.textList, cfg.visibleWidth, cfg.visibleHeight,
            body, title, cfg.paragraphIndent, b.config.imageStyle, ReaderImages.resolver(b),
        )
        val pages = PaginationEngine.paginate(
            metrics,
            PaginationConfig(
                paddingLeft = cfg.paddingLeft, paddingTop = cfg.paddingTop, visibleWidth = cfg.visibleWidth,
                visibleHeight = cfg.visibleHeight, viewWidth = cfg.viewWidth,
                textHeight = body.ascent + body.descent + body.leading, doublePage = cfg.doublePage,
                titleTopSpacing = cfg.titleTopSpacing.toFloat(), titleBottomSpacing = cfg.titleBottomSpacing.toFloat(),
                titleMode = cfg.titleMode, imageStyle = b.config.imageStyle, lineSpacingExtra = cfg.lineSpacingExtra,
                paragraphSpacing = cfg.paragraphSpacing, textFullJustify = cfg.textFullJustify,
                textBottomJustify = cfg.textBottomJustify, displayTitle = content.title, chapterIndex = chapter.index,
                chapterSize = readBook.chapterSize, emptyContent = content.textList.isEmpty(),
                cnCharWidth = body.measureWidth("中"),
            ),
        )
        return TextChapterShared(chapter, pages, content.effectiveReplaceRules)
    }

    /** A chapter of one page that shows [text] (loading, or why the text could not be had). */
    private suspend fun messageChapter(b: Book, chapter: BookChapter, text: String, cfg: TextLayoutConfig): TextChapterShared {
        val c = layout(b, chapter, BookContent(chapter.title, text.lines(), emptyList()), cfg)
        val page = c.pages.first().apply { isMsgPage = true }
        return TextChapterShared(chapter, listOf(page))
    }

    private fun loadingPage(index: Int): TextPage? {
        val chapter = readBook.chapterListValue?.getOrNull(index) ?: return null
        return TextPage(text = "加载中…", title = chapter.title, chapterSize = readBook.chapterSize, chapterIndex = index)
            .apply { isMsgPage = true }
    }
}

/** Where page text starts in the chapter's text. */
val TextPage.startPos: Int get() = lines.firstOrNull()?.chapterPosition ?: 0

/** The page that holds character [pos] of the chapter. */
fun TextChapterShared.pageIndexOf(pos: Int): Int {
    val i = pages.indexOfLast { it.startPos <= pos }
    return i.coerceAtLeast(0)
}
