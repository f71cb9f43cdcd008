/*
 * The manga reader's model: loads a chapter's content through the book's source and lists its
 * <img> pages between two markers, keeps the place read (saved to the book), and holds the reader's
 * settings (kept in the preferences).
 */
package io.legado.app.ui.book.manga

import io.legado.app.constant.AppLog
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.BookProgress
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.Bookmark
import io.legado.app.help.book.BookChapterLoader
import io.legado.app.help.book.BookHelpShared
import io.legado.app.help.book.isLocal
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.help.image.preloadMangaPage
import io.legado.app.model.chapter.ChapterLoadState
import io.legado.app.model.loadBookChapters
import io.legado.app.model.saveBookProgress
import io.legado.app.ui.book.manga.entities.BaseMangaPage
import io.legado.app.ui.book.manga.entities.MangaPage
import io.legado.app.ui.book.manga.entities.ReaderLoading
import io.legado.app.ui.root.ScreenModel
import io.legado.app.utils.KS_JSON
import io.legado.app.utils.formatTimeOfDay
import coil3.PlatformContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import java.io.File

/** A tint laid over the pages ([a] its strength, 0..255) and a brightness shift [l] (-100..100). */
@Serializable
data class MangaColorFilterConfig(val r: Int = 0, val g: Int = 0, val b: Int = 0, val a: Int = 0, val l: Int = 0)

/**
 * Stored as JSON under the preference key "mangaFooterConfig" through set(). When that text is
 * missing or cannot be decoded, these defaults are used: the footer is visible and every item is
 * shown.
 */
@Serializable
data class MangaFooterConfig(
    val hidden: Boolean = false,
    val showChapter: Boolean = true,
    val showPage: Boolean = true,
    val showProgress: Boolean = true,
    val showTime: Boolean = true,
    val showBattery: Boolean = true,
)

/** The action of each of the nine tap regions, row by row: one of [ACTIONS]' keys. */
@Serializable
data class ClickActionConfig(val actions: List<Int> = listOf(2, 2, 1, 2, 0, 1, 2, 1, 1)) {
    /**
     * With the default list, the rows read as follows. Top row: previous, previous, next. Middle
     * row: previous, menu (centre cell), next. Bottom row: previous, next, next.
     */
    companion object {
        /**
         * linkedMapOf keeps insertion order, so iterating lists the actions from -1 to 4 as
         * written. A key outside this map has no label here.
         */
        val ACTIONS = linkedMapOf(-1 to "None", 0 to "Menu", 1 to "Next page", 2 to "Previous page", 3 to "Next chapter", 4 to "Previous chapter")
    }
}

/**
 * One immutable snapshot of the reader. The model only replaces it through _state.update with
 * copy. Positions count list items, so the marker before the pages takes position 0 and page p
 * sits at p + 1.
 */
data class MangaReaderUiState(
    val bookName: String = "",
    val chapterTitle: String = "",
    val items: List<BaseMangaPage> = emptyList(),
    /** The list position to show after [jumpTick] changes. */
    val contentPos: Int = 0,
    val curFinish: Boolean = false,
    val curChapterIndex: Int = 0,
    val chapterSize: Int = 0,
    val horizontal: Boolean = false,
    val autoPageSpeed: Int = 5,
    val loadState: ChapterLoadState = ChapterLoadState.Idle,
    val jumpTick: Int = 0,
    val currentPage: Int = 0,
    val pageCount: Int = 0,
    val progressPercent: String = "",
    val colorFilterConfig: MangaColorFilterConfig = MangaColorFilterConfig(),
    val grayEnabled: Boolean = false,
    val footerConfig: MangaFooterConfig = MangaFooterConfig(),
    val hideMangaTitle: Boolean = false,
    val disablePageAnim: Boolean = false,
    val gifAutoNext: Boolean = false,
    val preDownloadNum: Int = 3,
    val hasReview: Boolean = false,
    val clickActionConfig: ClickActionConfig = ClickActionConfig(),
)

/**
 * Every event that moves the reader ends in loadChapter. Init and ChangeSource first set the book
 * and the source.
 */
sealed interface MangaReaderUiEvent {
    /**
     * A null chapterIndex or chapterPos falls back to the stored book's durChapterIndex or
     * durChapterPos.
     */
    data class Init(val book: Book, val chapterIndex: Int?, val chapterPos: Int?) : MangaReaderUiEvent
    data object PrevChapter : MangaReaderUiEvent
    data object NextChapter : MangaReaderUiEvent
    data object Retry : MangaReaderUiEvent
    data object Refresh : MangaReaderUiEvent
    /**
     * pos is a page within the chapter. loadChapter clamps it to the chapter's pages.
     */
    data class OpenChapter(val index: Int, val pos: Int) : MangaReaderUiEvent
    /**
     * toc replaces chapterList, so the next load does not fetch a table of contents.
     */
    data class ChangeSource(val source: BookSource, val book: Book, val toc: List<BookChapter>) : MangaReaderUiEvent
}

class MangaReaderScreenModel : ScreenModel {
    /**
     * With a SupervisorJob, a failing child such as a preload does not cancel the scope or other
     * loads. Dispatchers.Default keeps loading off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val prefs = PreferenceProviders.get()
    /**
     * A missing key and text that fails to decode both give default. Being reified lets
     * decodeFromString pick T's serializer.
     */
    private inline fun <reified T> pref(key: String, default: T): T =
        prefs.getStringOrNull(key)?.let { runCatching { KS_JSON.decodeFromString<T>(it) }.getOrNull() } ?: default

    /**
     * Settings are read from the preferences only here. After that, set() writes each change to
     * both the preferences and this state.
     */
    private val _state = MutableStateFlow(
        MangaReaderUiState(
            horizontal = prefs.getBoolean("mangaHorizontal"), autoPageSpeed = prefs.getInt("mangaAutoPageSpeed", 5),
            colorFilterConfig = pref("mangaColorFilter", MangaColorFilterConfig()), grayEnabled = prefs.getBoolean("mangaGray"),
            footerConfig = pref("mangaFooterConfig", MangaFooterConfig()), hideMangaTitle = prefs.getBoolean("hideMangaTitle"),
            disablePageAnim = prefs.getBoolean("disableMangaPageAnim"), gifAutoNext = prefs.getBoolean("mangaGifAutoNext"),
            preDownloadNum = prefs.getInt("mangaPreDownloadNum", 3), clickActionConfig = pref("mangaClickAction", ClickActionConfig()),
        )
    )
    val state: StateFlow<MangaReaderUiState> = _state
    /**
     * Holds -1 when the battery cannot be read. It is refreshed every 30 seconds while the loop
     * started in onEnter runs.
     */
    val batteryLevel = MutableStateFlow(readBattery())
    val systemTime = MutableStateFlow(System.currentTimeMillis().formatTimeOfDay())

    /**
     * Null until Init, ChangeSource or loadOrUpContent sets it. Until then, loadChapter does
     * nothing after marking the state as loading.
     */
    var currentBook: Book? = null
        private set
    /**
     * Null for local books. Otherwise it is looked up by the book's origin or set by ChangeSource.
     */
    var currentSource: BookSource? = null
        private set
    /**
     * Emptied by loadOrUpContent so that the next load fetches the table of contents again.
     */
    var chapterList: List<BookChapter> = emptyList()
        private set
    /**
     * Follows curChapterIndex, which changes only when a load succeeds.
     */
    val currentChapter: BookChapter? get() = chapterList.getOrNull(_state.value.curChapterIndex)
    val platformRenderer: MangaPageRenderer? = MangaPageRenderer
    /**
     * Fire-and-forget: runCatching swallows any failure. The book and source are read when the
     * coroutine runs.
     */
    val preloadImage: (String) -> Unit = { url ->
        scope.launch { runCatching { mangaImageLoader.preloadMangaPage(PlatformContext.INSTANCE, url, currentBook, currentSource) } }
    }
    /**
     * Only one chapter load runs at a time, because loadChapter cancels the previous one.
     */
    private var loadJob: Job? = null
    private var clockJob: Job? = null
    /**
     * The latest requested chapter and page. Retry repeats a failed request, not the chapter still
     * on screen.
     */
    private var lastLoad: Pair<Int, Int>? = null

    fun dispatch(event: MangaReaderUiEvent) {
        // The snapshot taken at dispatch. The bounds for PrevChapter and NextChapter are checked
        // against it.
        val s = _state.value
        when (event) {
            is MangaReaderUiEvent.Init -> scope.launch {
                val db = AppDbProviders.get()
                // The stored copy is preferred, so its saved place and edits are used. The event's
                // book is used only when none is stored.
                val book = db.bookDao.getBook(event.book.bookUrl) ?: event.book
                currentBook = book
                currentSource = if (book.isLocal) null else db.bookSourceDao.getBookSource(book.origin)
                // hasReview is true only when the source has a non-blank review URL.
                _state.update { it.copy(bookName = book.name, hasReview = !currentSource?.ruleReview?.reviewUrl.isNullOrBlank()) }
                // Runs after currentBook is set, so the load inside finds the book.
                loadChapter(event.chapterIndex ?: book.durChapterIndex, event.chapterPos ?: book.durChapterPos)
            }
            MangaReaderUiEvent.PrevChapter -> if (s.curChapterIndex > 0) loadChapter(s.curChapterIndex - 1, 0)
            // chapterSize is 0 before the first successful load, so NextChapter does nothing until
            // then.
            MangaReaderUiEvent.NextChapter -> if (s.curChapterIndex + 1 < s.chapterSize) loadChapter(s.curChapterIndex + 1, 0)
            // With no earlier request, Retry reloads the current chapter and page.
            MangaReaderUiEvent.Retry -> (lastLoad ?: (s.curChapterIndex to s.currentPage)).let { (i, p) -> loadChapter(i, p) }
            // refresh makes loadChapter delete the cached content first, so the chapter is loaded
            // again through the source.
            MangaReaderUiEvent.Refresh -> loadChapter(s.curChapterIndex, s.currentPage, refresh = true)
            is MangaReaderUiEvent.OpenChapter -> loadChapter(event.index, event.pos)
            is MangaReaderUiEvent.ChangeSource -> {
                // Runs at once on the caller's thread, with no database read. The new source,
                // table of contents and book replace the old ones before the load.
                currentSource = event.source
                chapterList = event.toc
                val book = event.book
                currentBook = book
                _state.update { it.copy(bookName = book.name, hasReview = !event.source.ruleReview?.reviewUrl.isNullOrBlank()) }
                loadChapter(book.durChapterIndex, book.durChapterPos)
            }
        }
    }

    private fun loadChapter(index: Int, pos: Int, refresh: Boolean = false) {
        // Cancelling the earlier load stops it from overwriting the state after a newer one has
        // started.
        loadJob?.cancel()
        lastLoad = index to pos
        // Setting curFinish to false at once keeps onCenterItemChanged from starting NextChapter
        // while this load is pending.
        _state.update { it.copy(loadState = ChapterLoadState.Loading, curFinish = false) }
        loadJob = scope.launch {
            runCatching {
                val book = currentBook ?: return@launch
                // The table of contents is fetched only when empty. Later loads reuse it.
                if (chapterList.isEmpty()) chapterList = loadBookChapters(book, currentSource)
                // The message counts from 1: index 9 out of range gives "No chapter 10" and ends
                // in the Error state.
                val chapter = chapterList.getOrNull(index) ?: error("No chapter ${index + 1}")
                if (refresh) BookHelpShared.delContent(book, chapter)
                // A volume loads no content, so it gets no pages, only its two markers.
                val content = if (chapter.isVolume) "" else BookChapterLoader.loadContent(book, chapter, currentSource)
                // Takes each img tag's src, in single or double quotes. For example, <img
                // class="x" src='a.jpg'> gives a.jpg. An unquoted src is not matched.
                val urls = Regex("<img[^>]*?src=[\"']([^\"']+)[\"']").findAll(content).map { it.groupValues[1] }.toList()
                // Read at build time, so toggling hideMangaTitle shows only on the next load.
                val hide = _state.value.hideMangaTitle
                // The items are the marker before, then the pages, then the marker after. Three
                // images give five items, with image i at position i + 1.
                val items = buildList {
                    add(ReaderLoading(index, if (hide) null else chapter.title, false, chapter.isVolume))
                    urls.forEachIndexed { i, u -> add(MangaPage(index, i, urls.size, u)) }
                    // The closing marker names the next chapter, or reads "The end" after the last
                    // one.
                    add(ReaderLoading(index, if (index + 1 < chapterList.size) "Next: ${chapterList[index + 1].title}" else "The end", true))
                }
                // For example, pos 7 with 5 images gives page 4, and any pos with no images gives
                // 0.
                val page = pos.coerceIn(0, (urls.size - 1).coerceAtLeast(0))
                saveBookProgress(book, index, page, chapter.title)
                // contentPos = page + 1 skips the leading marker. Bumping jumpTick makes the
                // screen jump even when contentPos is unchanged.
                _state.update {
                    it.copy(
                        chapterTitle = chapter.title, items = items, contentPos = page + 1, curFinish = true, curChapterIndex = index,
                        chapterSize = chapterList.size, loadState = ChapterLoadState.Idle, jumpTick = it.jumpTick + 1,
                        currentPage = page, pageCount = urls.size, progressPercent = percent(index, page, urls.size),
                    )
                }
            }.onFailure { e ->
                if (e is kotlinx.coroutines.CancellationException) throw e
                AppLog.put("漫画章节加载失败\n$e", e)
                // Shows the exception's message, or its text when it has no message.
                _state.update { it.copy(loadState = ChapterLoadState.Error(e.message ?: e.toString())) }
            }
        }
    }

    /**
     * Whole-book progress: the chapters before this one plus the read share of this one. For
     * example, 10 chapters, index 2, page 4 of 10 gives (2 + 5/10) × 100 / 10 = 25.0%. A count of
     * 0 is raised to 1, so index 2 then counts as (2 + 1) → 30.0%.
     */
    private fun percent(index: Int, page: Int, count: Int): String {
        val size = chapterList.size.coerceAtLeast(1)
        return "%.1f%%".format((index + (page + 1f) / count.coerceAtLeast(1)) * 100 / size)
    }

    /** The list position [index] reached the middle of the screen. */
    fun onCenterItemChanged(index: Int, reanchored: Boolean) {
        val s = _state.value
        // Reaching the marker after the pages moves to the next chapter only when not reanchored
        // and the current load has finished.
        when (val item = s.items.getOrNull(index)) {
            is MangaPage -> {
                // The page's own chapterIndex and imageCount are used for the percentage.
                _state.update { it.copy(currentPage = item.index, contentPos = index, progressPercent = percent(item.chapterIndex, item.index, item.imageCount)) }
                val book = currentBook ?: return
                // Saved in the background, and failures are ignored. The chapter title comes from
                // the snapshot.
                scope.launch { runCatching { saveBookProgress(book, item.chapterIndex, item.index, s.chapterTitle) } }
            }
            is ReaderLoading -> if (item.next && !reanchored && s.curFinish) dispatch(MangaReaderUiEvent.NextChapter)
            // A position outside the list is ignored.
            null -> Unit
        }
    }

    /**
     * Clamps to the chapter's pages and adds 1 for the leading marker. For example, a pageCount of
     * 5 and a seek to 9 give contentPos 5, and a pageCount of 0 gives 1.
     */
    fun seekToPage(page: Int) = _state.update { it.copy(contentPos = page.coerceIn(0, (it.pageCount - 1).coerceAtLeast(0)) + 1, jumpTick = it.jumpTick + 1) }

    /**
     * Null without a book. bookText is 1-based, for example "3 / 12" for page index 2.
     */
    fun buildBookmark(): Bookmark? {
        val book = currentBook ?: return null
        val s = _state.value
        return Bookmark(bookName = book.name, bookAuthor = book.author).apply {
            chapterIndex = s.curChapterIndex
            chapterPos = s.currentPage
            chapterName = s.chapterTitle
            bookText = "${s.currentPage + 1} / ${s.pageCount}"
        }
    }

    /**
     * Loading saves this place to the book, as every successful load does.
     */
    fun confirmSyncProgress(progress: BookProgress) = loadChapter(progress.durChapterIndex, progress.durChapterPos)
    /**
     * Keeps the current place unchanged.
     */
    fun dismissSyncProgress() = Unit

    /** Reloads the stored book (it may have been edited) and its current chapter. */
    fun loadOrUpContent() {
        scope.launch {
            // Keeps the old book when it is not found in the database.
            currentBook?.let { b -> AppDbProviders.get().bookDao.getBook(b.bookUrl)?.let { currentBook = it } }
            // An empty list makes loadChapter fetch the table of contents again.
            chapterList = emptyList()
            loadChapter(_state.value.curChapterIndex, _state.value.currentPage)
        }
    }

    /**
     * The time and battery update at once, then every 30 seconds until onLeave or onCleared.
     */
    fun onEnter() {
        clockJob = scope.launch {
            while (isActive) {
                systemTime.value = System.currentTimeMillis().formatTimeOfDay()
                batteryLevel.value = readBattery()
                delay(30_000)
            }
        }
    }

    fun onLeave() {
        // The flows keep their last values after stopping.
        clockJob?.cancel()
    }

    /**
     * Writes the preference by the value's type, then applies change. Only Boolean, Int and the
     * three config types are written.
     */
    private fun set(key: String, value: Any, change: (MangaReaderUiState) -> MangaReaderUiState) {
        when (value) {
            is Boolean -> prefs.putBoolean(key, value)
            is Int -> prefs.putInt(key, value)
            is MangaColorFilterConfig -> prefs.putString(key, KS_JSON.encodeToString(MangaColorFilterConfig.serializer(), value))
            is MangaFooterConfig -> prefs.putString(key, KS_JSON.encodeToString(MangaFooterConfig.serializer(), value))
            is ClickActionConfig -> prefs.putString(key, KS_JSON.encodeToString(ClickActionConfig.serializer(), value))
        }
        _state.update(change)
    }

    /**
     * Bumping jumpTick makes the screen jump back to contentPos in the new orientation.
     */
    fun toggleHorizontal() = (!_state.value.horizontal).let { v -> set("mangaHorizontal", v) { it.copy(horizontal = v, jumpTick = it.jumpTick + 1) } }
    /**
     * Takes effect when the next chapter's items are built in loadChapter.
     */
    fun toggleHideTitle() = (!_state.value.hideMangaTitle).let { v -> set("hideMangaTitle", v) { it.copy(hideMangaTitle = v) } }
    fun toggleDisablePageAnim() = (!_state.value.disablePageAnim).let { v -> set("disableMangaPageAnim", v) { it.copy(disablePageAnim = v) } }
    fun toggleGifAutoNext() = (!_state.value.gifAutoNext).let { v -> set("mangaGifAutoNext", v) { it.copy(gifAutoNext = v) } }
    fun updateColorFilter(c: MangaColorFilterConfig) = set("mangaColorFilter", c) { it.copy(colorFilterConfig = c) }
    fun updateGray(v: Boolean) = set("mangaGray", v) { it.copy(grayEnabled = v) }
    fun updateFooterConfig(c: MangaFooterConfig) = set("mangaFooterConfig", c) { it.copy(footerConfig = c) }
    fun updateClickActionConfig(c: ClickActionConfig) = set("mangaClickAction", c) { it.copy(clickActionConfig = c) }
    fun setPreDownloadNum(n: Int) = set("mangaPreDownloadNum", n) { it.copy(preDownloadNum = n) }
    fun setAutoPageSpeed(n: Int) = set("mangaAutoPageSpeed", n) { it.copy(autoPageSpeed = n) }

    /**
     * Cancels every job on the scope: the load, the clock and any preloads.
     */
    override fun onCleared() {
        scope.cancel()
    }

    /**
     * Reads the capacity of the first power supply whose name starts with BAT. A missing directory
     * or entry, or unreadable or non-numeric text, gives -1.
     */
    private fun readBattery(): Int = runCatching {
        File("/sys/class/power_supply").listFiles()?.firstOrNull { it.name.startsWith("BAT") }?.resolve("capacity")?.readText()?.trim()?.toInt()
    }.getOrNull() ?: -1
}
