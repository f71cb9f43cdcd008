/*
 * The text reader's screen model: opens the book (stored row, source, table of contents), owns the
 * view model, the selection, the clock and battery tips and the one pending dialog, and turns what
 * the menu, keys, dialogs and returning routes ask for into reader actions.
 */
package io.legado.app.ui.book.read

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import io.legado.app.constant.AppLog
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.BookProgress
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.Bookmark
import io.legado.app.help.book.BookChapterLoader
import io.legado.app.help.book.BookStorageProviders
import io.legado.app.help.book.changeSourceTo
import io.legado.app.help.book.isLocal
import io.legado.app.help.book.isNotShelf
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.toast.Toasters
import io.legado.app.model.ActiveReadBookRegistry
import io.legado.app.model.CacheBookShared
import io.legado.app.model.ReadBookShared
import io.legado.app.model.analyzeRule.AnalyzeRule
import io.legado.app.ui.book.read.page.PageSelectionState
import io.legado.app.ui.book.read.page.delegate.ScrollPageDelegateCompose
import io.legado.app.ui.book.read.page.entities.PageDirectionShared
import io.legado.app.ui.book.read.page.overlay.ReaderOverlays
import io.legado.app.ui.book.read.page.overlay.SearchHighlightOverlay
import io.legado.app.ui.book.read.page.turnPage
import io.legado.app.ui.book.searchContent.SearchResult
import io.legado.app.ui.compose.platform.AppShortcut
import io.legado.app.ui.compose.platform.EventBusProvider
import io.legado.app.ui.compose.platform.PageTurnThrottle
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppNavigatorProviders
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.NavOptions
import io.legado.app.ui.root.PlatformCapabilityProviders
import io.legado.app.ui.root.RouteResult
import io.legado.app.ui.root.RouteResultPayload
import io.legado.app.ui.root.ScreenModel
import io.legado.app.ui.root.toRouteRef
import io.legado.app.ui.route.ChapterContentSaver
import io.legado.app.ui.route.ChapterReloader
import io.legado.app.ui.route.MenuControllerFactory
import io.legado.app.ui.route.RouteResultCollector
import io.legado.app.ui.route.UpdateBookAndReloadChapter
import io.legado.app.ui.route.SelectionDismissedWatcher
import io.legado.app.ui.route.collectActionBarChange
import io.legado.app.ui.route.collectKeepLightChange
import io.legado.app.ui.route.collectLoadChapterList
import io.legado.app.ui.route.collectMenuRefresh
import io.legado.app.ui.route.collectRecreateEvent
import io.legado.app.ui.route.collectSeekBarChange
import io.legado.app.ui.route.insertBookmark
import io.legado.app.utils.formatTimeOfDay
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Groups what the reader screen reads from the model so it can be passed to the UI together.
 */
class ReaderUiState(
    val viewModel: ReadBookViewModelShared,
    val menuState: ReadMenuState,
    val searchMenuState: SearchMenuState,
    val selection: PageSelectionState,
    val batteryLevel: StateFlow<Int>,
    val clockText: StateFlow<String>,
)

/**
 * readAloudControls is called with this model on every access to readAloud, so the controls aren't
 * cached here. navigate takes a route, a string key and options.
 */
class ReaderScreenModel(
    private val readAloudControls: (ReaderScreenModel) -> ReadAloudControls?,
    createReadBook: () -> ReadBookShared,
    private val navigate: (AppRoute, String?, NavOptions) -> Unit,
) : ScreenModel {
    /**
     * SupervisorJob keeps one failing child from cancelling the others. The handler logs any
     * exception a launched job leaves uncaught instead of letting it crash the app.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, e -> AppLog.put("Reader: ${e.localizedMessage}", e) })
    val readBook: ReadBookShared = createReadBook()
    /**
     * The view model shares this readBook and is given this scope.
     */
    val viewModel = ReadBookViewModelShared(readBook, scope)
    val selection = PageSelectionState()
    /**
     * Battery starts at 100 until the first reading. The mutable flows are public, so code given
     * this model can write them.
     */
    val _batteryLevel = MutableStateFlow(100)
    val batteryLevel: StateFlow<Int> = _batteryLevel
    /**
     * The clock text is filled at construction so it shows before observeClock's first tick.
     */
    val _clockText = MutableStateFlow(System.currentTimeMillis().formatTimeOfDay())
    val clockText: StateFlow<String> = _clockText
    /**
     * Only one dialog can be pending: posting replaces whatever is waiting, and null means none.
     */
    private val _dialogEvent = MutableStateFlow<ReaderDialogEvent?>(null)
    val dialogEvent: StateFlow<ReaderDialogEvent?> = _dialogEvent
    /**
     * Built on first use. requireNotNull throws IllegalArgumentException if no reader platform
     * provider is registered by then, and reading menuState is enough to trigger creation.
     */
    val menuController: ReadMenuController by lazy {
        MenuControllerFactory(requireNotNull(ReaderPlatformProviders.getOrNull()), AppNavigatorProviders.get())(this)
    }
    val menuState: ReadMenuState get() = menuController.state

    /** Answer to "restore the progress before the jump?"; null while not asked. */
    var confirmRestoreProcess: Boolean? = null
    /** The position before the last jump (table of contents, search), for going back to it. */
    var lastBookProgress: BookProgress? = null
    /**
     * The last search is kept so that reopening search with the same query can hand back its
     * results and the index of the hit being shown.
     */
    var searchContentQuery = ""
    var searchResultList: List<SearchResult> = emptyList()
    var searchResultIndex = 0
    /**
     * Compose state with a private setter: only onSearchContentResult and exitSearchMenu change
     * it, and the search bar's rootVisible reads it.
     */
    var isShowingSearchResult by mutableStateOf(false)
        private set
    var autoPage by mutableStateOf(false)

    val currentBook: Book? get() = viewModel.book.value
    /**
     * Null while the chapter list isn't loaded or the index lies outside it.
     */
    val currentChapter: BookChapter? get() = readBook.chapterListValue?.getOrNull(viewModel.durChapterIndex.value)
    val readAloud: ReadAloudControls? get() = readAloudControls(this)

    fun postDialogEvent(event: ReaderDialogEvent) {
        _dialogEvent.value = event
    }

    fun clearDialogEvent() {
        _dialogEvent.value = null
    }

    /** Opens [book] at [chapterIndex] and [chapterPos], or where it was last read. */
    fun initBook(book: Book, chapterIndex: Int? = null, chapterPos: Int? = null): Job = scope.launch {
        val db = AppDbProviders.get()
        val b = db.bookDao.getBook(book.bookUrl) ?: book
        readBook.book.value = b
        ActiveReadBookRegistry.current = readBook
        if (!b.isLocal) readBook.bookSource.value = db.bookSourceDao.getBookSource(b.origin)
        val stored = db.bookChapterDao.getChapterList(b.bookUrl)
        if (stored.isEmpty()) {
            readBook.upMsg("加载目录中…")
            val toc = viewModel.loadChapterListFromSource(b)
            if (toc.isEmpty()) {
                readBook.upMsg("加载目录失败")
                return@launch
            }
            readBook.updateChapterList(toc)
            readBook.upMsg(null)
        } else {
            readBook.setChapterListValue(stored)
        }
        // A requested index past the end is clamped: chapter 250 in a 200-chapter book opens index
        // 199.
        val index = (chapterIndex ?: b.durChapterIndex).coerceIn(0, readBook.chapterSize - 1)
        // The pre-jump position is remembered only when a chapter was asked for and differs from
        // the stored one. The check uses the value before clamping.
        if (chapterIndex != null && chapterIndex != b.durChapterIndex) lastBookProgress = BookProgress(b)
        readBook.durChapterIndex.value = index
        // The position is the given one if any; otherwise the stored position when reopening the
        // stored chapter; otherwise the chapter start. With stored chapter 3 at 1200, opening
        // chapter 3 without a position resumes at 1200, and opening chapter 5 starts at 0.
        readBook.durChapterPos.value = chapterPos ?: if (index == b.durChapterIndex) b.durChapterPos else 0
        // The read record starts before the window of chapters loads.
        readBook.startReadRecord()
        viewModel.loadChapterWindow(index)
    }

    /**
     * Reclaims the active-book slot, which another reader may have taken while this one was in the
     * background.
     */
    fun onResume() {
        ActiveReadBookRegistry.current = readBook
        readBook.startReadRecord()
    }

    fun onPause() {
        scope.launch {
            readBook.saveRead()
            readBook.saveReadRecord()
        }
    }

    /**
     * Saving runs on a fresh IO scope because this model's scope is cancelled right after, and
     * runCatching drops save failures. The registry is cleared only if it still points at this
     * book.
     */
    override fun onCleared() {
        CoroutineScope(ioDispatcher).launch {
            runCatching {
                readBook.saveRead()
                readBook.saveReadRecord()
            }
        }
        if (ActiveReadBookRegistry.current === readBook) ActiveReadBookRegistry.current = null
        scope.cancel()
    }

    fun showMenu() = menuController.showMenu()

    fun toast(text: String) = Toasters.get().toast(text)

    /** A page turn with the page animation, or at once when no page view is showing. */
    fun turn(direction: PageDirectionShared) {
        // Without a page delegate, the turn goes straight to turnPage with no animation.
        viewModel.pageDelegate?.turn(direction) ?: turnPage(viewModel, direction)
    }

    fun nextPage() = turn(PageDirectionShared.NEXT)

    fun prevPage() = turn(PageDirectionShared.PREV)

    /** Arrows: left/right turn pages and up/down chapters; while scrolling left/right change chapters and up/down scroll. */
    fun handleShortcut(shortcut: AppShortcut, chapterTurnThrottle: PageTurnThrottle, pageTurnThrottle: PageTurnThrottle) {
        // Up and down are chapter keys in page mode, and left and right are chapter keys in scroll
        // mode; the inequality works as an exclusive or. Any key other than left or up counts as
        // forward.
        val scroll = viewModel.isScrollPageAnim
        val back = shortcut.key == Key.DirectionLeft || shortcut.key == Key.DirectionUp
        val chapterKey = (shortcut.key == Key.DirectionUp || shortcut.key == Key.DirectionDown) != scroll
        if (chapterKey) chapterTurnThrottle.tryTurn {
            // In scroll mode the previous chapter opens at its end (toLast), so reading continues
            // upward.
            if (back) viewModel.moveToPrevChapter(upContent = true, toLast = scroll) else viewModel.moveToNextChapter(true)
        } else pageTurnThrottle.tryTurn {
            // Scrolling needs the scroll delegate and a known page height. With a visible height
            // of 900, up scrolls by +300 and down by -300. If either is missing, it falls back to
            // a page turn.
            val scroller = viewModel.pageDelegate as? ScrollPageDelegateCompose
            val h = viewModel.curTextPage.value?.visibleHeight?.toFloat() ?: 0f
            if (scroll && scroller != null && h > 0f && shortcut.key in listOf(Key.DirectionUp, Key.DirectionDown)) {
                scroller.scrollByAnimated(if (back) h / 3 else -h / 3)
            } else if (back) prevPage() else nextPage()
        }
    }

    /**
     * Returns only when every collector ends or the caller is cancelled. The keep-light and
     * selection watchers start only when a reader platform provider exists.
     */
    suspend fun collectEventBus(eventBus: EventBusProvider) = coroutineScope {
        launch { collectRecreateEvent(eventBus, this@ReaderScreenModel) }
        launch { collectActionBarChange(this@ReaderScreenModel) }
        launch { collectMenuRefresh(this@ReaderScreenModel) }
        launch { collectSeekBarChange(this@ReaderScreenModel) }
        launch { collectLoadChapterList(this@ReaderScreenModel) }
        launch { ReadBookEvents.selectionCancel.collect { selection.cancel() } }
        ReaderPlatformProviders.getOrNull()?.let { provider ->
            launch { collectKeepLightChange(provider, this@ReaderScreenModel) }
            launch { SelectionDismissedWatcher(provider, this@ReaderScreenModel).watch() }
        }
    }

    /**
     * Polls the battery once a minute. Returns at once when no reader platform provider exists.
     */
    suspend fun observeBatteryLevel() {
        val provider = ReaderPlatformProviders.getOrNull() ?: return
        flow {
            while (true) {
                emit(io.legado.app.ui.route.BatteryLevelProvider(provider)())
                delay(60_000)
            }
        }.collect(BatteryLevelCollector(this))
    }

    suspend fun observeClock() {
        flow {
            while (true) {
                emit(Unit)
                // Waits until the next whole minute. At 45.3 s past a minute, millis % 60000 is
                // 45300, so the delay is 14700 ms and the next tick lands on the boundary.
                delay(60_000 - System.currentTimeMillis() % 60_000)
            }
        }.collect(ClockTimeCollector(this))
    }

    /** UP_CONTENT asks for the texts to be made again (replace rules, conversion, tag removal). */
    suspend fun observeContentChanges() {
        // Other config changes are ignored here.
        ReadBookEvents.configChange.collect { if (it == ReadConfigChange.UP_CONTENT) viewModel.refreshContentAll() }
    }

    suspend fun observeMenuState() {
        // combine emits once all five flows have a value and again whenever any of them changes.
        // The values themselves are dropped, and the menu state refreshes itself from the model.
        combine(readBook.book, readBook.chapterList, readBook.durChapterIndex, viewModel.curTextPage, readBook.msg) { _, _, _, _, _ -> }
            .collect { menuState.refresh() }
    }

    suspend fun handleRouteResult(result: RouteResult, navigator: AppNavigator, scope: CoroutineScope) {
        RouteResultCollector(this, navigator, scope).emit(result)
    }

    /**
     * Takes a snapshot of the current place for lastBookProgress, or null without a book.
     */
    private fun progress() = currentBook?.let {
        BookProgress(it.name, it.author, viewModel.durChapterIndex.value, readBook.durChapterPos.value, System.currentTimeMillis(), currentChapter?.title)
    }

    /** Jumps to chapter [index] at [pos], remembering where reading was. */
    fun openChapter(index: Int, pos: Int = 0) {
        // Each jump to another chapter overwrites the saved position with the one just left.
        // Opening the same chapter keeps the saved position.
        if (index != viewModel.durChapterIndex.value) lastBookProgress = progress()
        viewModel.openChapter(index, pos)
    }

    /**
     * Works once: the saved position is cleared before the chapter reopens, so a second restore
     * does nothing.
     */
    fun restoreLastBookProgress() {
        val p = lastBookProgress ?: return
        lastBookProgress = null
        viewModel.openChapter(p.durChapterIndex, p.durChapterPos)
    }

    fun restoreLastBookProcess() = restoreLastBookProgress()

    fun clearLastBookProgress() {
        lastBookProgress = null
    }

    fun openSearch(book: Book, query: String) {
        // Earlier results are passed on only if they exist and the query is unchanged. Otherwise
        // the route gets null, along with the saved index.
        val results = searchResultList.takeIf { it.isNotEmpty() && query == searchContentQuery }
        navigate(AppRoute.SearchContent(searchResultIndex, query, results, book.toRouteRef()), "search_content", NavOptions())
    }

    fun onSearchContentResult(result: SearchResult) {
        // Shows the search bar before the jump, so its counter already names the hit being loaded.
        isShowingSearchResult = true
        searchMenuState.bottomVisibleState.targetState = true
        jumpToPosition(result)
    }

    /** Opens the chapter of [result] at the page of its hit. */
    fun jumpToPosition(result: SearchResult) {
        // Keeps the position from before the first hit, so stepping through several hits and then
        // exiting returns to where reading was.
        if (lastBookProgress == null) lastBookProgress = progress()
        viewModel.loadGuard.launch("window") {
            viewModel.loadChapterWindow(result.chapterIndex, resetPos = true)
            val chapter = readBook.curTextChapter.value ?: return@launch
            // The hit offset is a character index into all page texts joined together, used
            // directly as the chapter position.
            val text = chapter.pages.joinToString("") { it.text }
            var at = -1
            // Finds occurrence number resultCountWithinChapter + 1, each search starting one past
            // the last: count 0 gives the first match and 2 gives the third. Overlapping matches
            // count, so "aa" in "aaa" hits at 0 and 1. If the text has fewer matches, the job ends
            // with nothing moved.
            repeat(result.resultCountWithinChapter + 1) { at = text.indexOf(result.query, at + 1).takeIf { it >= 0 } ?: return@launch }
            // Position, highlight and page flows change under the view model's lock, so readers of
            // that lock see all three updated together.
            synchronized(viewModel.syncLock) {
                readBook.durChapterPos.value = at
                // The highlight end is exclusive: a 4-letter query at 120 covers 120 up to 124.
                ReaderOverlays.search = SearchHighlightOverlay(result.chapterIndex, at, at + result.query.length)
                viewModel.syncPageFlows()
            }
        }
    }

    fun exitSearchMenu() {
        // Clearing the overlay drops the highlight, but the reading position stays where the hit
        // put it.
        ReaderOverlays.search = null
        isShowingSearchResult = false
        searchMenuState.bottomVisibleState.targetState = false
    }

    /** The bar of search hits over the page: steps through the results of the last search. */
    val searchMenuState: SearchMenuState = object : SearchMenuState {
        override val rootVisible get() = isShowingSearchResult
        override val bottomVisibleState = MutableTransitionState(false)
        // The previous and next buttons appear only when there is more than one hit.
        override val fabsVisible get() = searchResultList.size > 1
        override val bgVisible = false
        override val searchInfo get() = "$searchContentQuery  ${searchResultIndex + 1}/${searchResultList.size}"
        override val immersive get() = menuState.immersive
        override val bgColor get() = menuState.bgColor
        override val textColor get() = menuState.textColor
        override fun onTransitionIdle(shown: Boolean) = Unit
        override fun onBgClick() = exitSearchMenu()
        override fun navigate(delta: Int) {
            // Steps outside the results are ignored: at index 0, a delta of -1 finds nothing
            // through getOrNull.
            val i = searchResultIndex + delta
            searchResultList.getOrNull(i)?.let { searchResultIndex = i; jumpToPosition(it) }
        }
        override fun clickExit() {
            exitSearchMenu()
            // Exit also returns to the position saved before the first hit.
            restoreLastBookProgress()
        }
        override fun clickResults() {
            currentBook?.let { openSearch(it, searchContentQuery) }
        }
        override fun clickMainMenu() = showMenu()
    }

    /** The bookmark dialog for the current page, quoting its first line (or [text]). */
    fun addBookmark(text: String? = null) {
        val b = currentBook ?: return
        val page = viewModel.curTextPage.value
        // Without a book nothing is posted. Title lines are skipped so the quote is the first body
        // line, and no page gives an empty quote.
        postDialogEvent(
            ReaderDialogEvent.AddBookmark(
                Bookmark(
                    bookName = b.name, bookAuthor = b.author, chapterIndex = viewModel.durChapterIndex.value,
                    chapterPos = readBook.durChapterPos.value, chapterName = currentChapter?.title.orEmpty(),
                    bookText = text ?: page?.lines?.firstOrNull { !it.isTitle }?.text?.replace("▨", "")?.trim().orEmpty(), // less the review bubble
                ),
            ),
        )
    }

    suspend fun saveBookmark(bookmark: Bookmark) = insertBookmark(bookmark)

    suspend fun saveChapterContent(chapter: BookChapter?, content: String) {
        val b = currentBook ?: return
        // Both a book and a chapter are needed; without either, nothing is saved.
        ChapterReloader(this, b, chapter ?: return, content)()
    }

    /** The chapter's full text as stored; [reset] fetches it from the source again first. */
    suspend fun loadChapterFullText(reset: Boolean): String? {
        val b = currentBook ?: return null
        val c = currentChapter ?: return null
        return withContext(ioDispatcher) {
            // Local books never lose their stored text, and any load error becomes null.
            if (reset && !b.isLocal) BookStorageProviders.get().delContent(b, c)
            runCatching { BookChapterLoader.loadContent(b, c, readBook.bookSource.value) }.getOrNull()
        }
    }

    fun copyText(text: String) = PlatformCapabilityProviders.get().copyToClipboard(text)

    suspend fun replaceChapterContent(book: Book, chapter: BookChapter, content: String) =
        ChapterContentSaver(this, book, chapter, RouteResultPayload.ChangeChapterContent(content)).save()

    /** Reads on from [book], the same book at another source with its table of contents [toc]. */
    fun changeTo(source: BookSource, book: Book, toc: List<BookChapter>) {
        val old = currentBook ?: return
        viewModel.loadGuard.launch("window") {
            // The third argument is true when the old book is on the shelf.
            val newBook = old.changeSourceTo(book, toc, !old.isNotShelf)
            readBook.book.value = newBook
            readBook.bookSource.value = source
            readBook.setChapterListValue(toc)
            // The cached processed texts came from the old source, so they are dropped under the
            // lock.
            synchronized(viewModel.syncLock) { viewModel.processedContentCache.clear() }
            // Reading resumes at the position changeSourceTo set on the new book.
            readBook.durChapterPos.value = newBook.durChapterPos
            viewModel.loadChapterWindow(newBook.durChapterIndex)
        }
    }

    suspend fun startSimulatedReading(book: Book) {
        // The simulation settings are written to the database before all texts are rebuilt.
        AppDbProviders.get().bookDao.updateReadConfig(book.bookUrl, book.config)
        viewModel.refreshContentAll()
    }

    suspend fun setImageStyle(book: Book, style: String) {
        book.config.imageStyle = style
        UpdateBookAndReloadChapter(this, book).run()
    }

    /** Caches chapters [start] to [end], counted from 1. */
    suspend fun download(book: Book, start: Int, end: Int) {
        // Turns a 1-based inclusive range into 0-based indexes. A start of 0 becomes 1 and then
        // index 0, and an end of 500 in a 200-chapter book becomes 199. A start of 5 with an end
        // of 3 gives 4 > 2, which leads to a toast.
        val source = readBook.bookSource.value ?: return toast("离线缓存启动失败: 书源不可用")
        val from = start.coerceAtLeast(1) - 1
        val to = (end - 1).coerceAtMost(readBook.chapterSize - 1)
        if (from > to) return toast("离线缓存章节范围无效")
        CacheBookShared.getOrCreate(source, book).addDownload(from, to)
        // The cache work is started on the IO dispatcher.
        withContext(ioDispatcher) { CacheBookShared.startProcessJob() }
    }

    fun setCharset(charset: String) {
        viewModel.charset = charset
    }

    /** Runs the source's pay action for the current chapter. */
    fun payChapter(onResult: (Result<Any?>) -> Unit) {
        // Needs a book and a non-blank pay script. Without a book it returns silently; without a
        // script it toasts.
        val b = currentBook ?: return
        val source = readBook.bookSource.value
        val js = source?.ruleContent?.payAction?.takeIf { it.isNotBlank() } ?: return toast("书源没有购买规则")
        // The chapter is captured before launching, so a page turn during the script doesn't
        // change which chapter is paid for.
        val c = currentChapter
        // onResult is called on this model's background scope with either the script's value or
        // its exception.
        scope.launch { onResult(runCatching { AnalyzeRule(b, source).apply { chapter = c }.evalJS(js) }) }
    }

    fun onChapterPaid(book: Book, result: Result<Any?>) {
        // Reloads the current chapter with forceReload only if the paid book is still the one
        // open; a failure is shown as a toast.
        result.onSuccess {
            if (book.bookUrl == currentBook?.bookUrl) viewModel.loadChapter(viewModel.durChapterIndex.value, forceReload = true)
        }.onFailure { toast("购买失败: ${it.localizedMessage}") }
    }
}
