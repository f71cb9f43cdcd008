/*
 * Tests reader features against the stub book site through the screen and view models. These cover
 * read-aloud, auto paging, content search, bookmarks, content edits, Chinese conversion, simulated
 * reading, range download, reviews and dictionary lookup. Each test instance starts its own
 * temporary home, stub site and coroutine scope, and stores the site's single book source while it
 * is being built. stop() tears all of these down after the test, including every reader model
 * opened. webBook() stores a book and its table of contents fetched from the site. openReader()
 * opens the book at chapter 0 in a fixed text layout and waits for real pages.
 */
package io.legado.app.ui.book.read.features

import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.DictRule
import io.legado.app.help.book.BookStorageProviders
import io.legado.app.help.config.ReadBookConfigProviders
import io.legado.app.help.tts.ReadAloud
import io.legado.app.help.tts.ReadAloudPosition
import io.legado.app.help.tts.TtsSettings
import io.legado.app.model.ReadBookShared
import io.legado.app.ui.book.read.DesktopReaderPlatformProvider
import io.legado.app.ui.book.read.EffectiveReplacesScreenModel
import io.legado.app.ui.book.read.EffectiveReplacesUiEvent
import io.legado.app.ui.book.read.ReaderDialogEvent
import io.legado.app.ui.book.read.ReaderPlatformProviders
import io.legado.app.ui.book.read.ReaderScreenModel
import io.legado.app.ui.book.read.autoPageStart
import io.legado.app.ui.book.read.autoPageStop
import io.legado.app.ui.book.read.observeAutoPage
import io.legado.app.ui.book.read.observeReadAloud
import io.legado.app.ui.book.read.observeReviewCounts
import io.legado.app.ui.book.read.page.entities.column.ReviewColumn
import io.legado.app.ui.book.read.page.overlay.ReaderOverlays
import io.legado.app.ui.book.read.page.overlay.SearchHighlightOverlay
import io.legado.app.ui.book.read.page.provider.registerDesktopTextMeasurer
import io.legado.app.ui.book.searchContent.SearchResult
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppNavigatorProviders
import io.legado.app.ui.route.TextLayoutConfig
import androidx.compose.runtime.snapshots.Snapshot
import io.legado.app.model.webBook.WebBook
import io.legado.app.ui.book.read.ReviewPlatform
import io.legado.app.ui.book.read.ReviewViewModelShared
import io.legado.app.ui.book.read.SharedUiReviewPlatform
import io.legado.app.ui.config.TestHome
import io.legado.app.ui.dict.DictViewModelShared
import io.legado.app.utils.KS_JSON
import io.legado.stubs.booksite.BookSite
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The reader's features against the stub book site, through the screen and view models. */
class ReaderFeaturesTest {
    /**
     * Property initialisers run in declaration order: home and the started site must exist before
     * source fetches from the address and inserts into the database.
     */
    private val home = TestHome()
    private val site = BookSite()
    private val address = site.start(0)
    /**
     * SupervisorJob keeps one failing child from cancelling the others. stop() cancels the whole
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val source: BookSource = OkHttpClient().newCall(Request.Builder().url("$address/booksource.json").build()).execute()
        .use { KS_JSON.decodeFromString<List<BookSource>>(it.body!!.string()).single() }
        .also { runBlocking { home.db.bookSourceDao.insert(it) } }

    /**
     * Every model opened by openReader is kept here so stop() can clear it.
     */
    private val models = ArrayList<ReaderScreenModel>()

    @AfterTest
    fun stop() {
        // Read-aloud is stopped first and the models are cleared next. Then background work is
        // cancelled, the site is stopped and the home closed last.
        ReadAloud.stop()
        models.forEach { it.onCleared() }
        scope.cancel()
        site.stop()
        home.close()
    }

    private suspend fun webBook(id: Int = 1): Pair<Book, List<BookChapter>> {
        // The book URL is built from the site address and id, defaulting to book 1, with its
        // origin set to the stored source.
        val book = WebBook.getBookInfo(source, Book(bookUrl = "$address/book/$id", origin = source.bookSourceUrl, originName = source.bookSourceName))
        val toc = WebBook.getChapterList(source, book)
        home.db.bookDao.insert(book)
        home.db.bookChapterDao.insert(*toc.toTypedArray())
        return book to toc
    }

    private suspend fun waitFor(what: String, ms: Long = 20_000, test: () -> Boolean) {
        // runCatching turns any failure inside the wait into an AssertionError naming what was
        // awaited, including a TimeoutCancellationException.
        runCatching { withTimeout(ms) { while (!test()) delay(20) } }.onFailure { throw AssertionError("timed out waiting for $what") }
    }

    /** The reader on [book] as the reader route opens it: desktop provider, a measured text area, the book at chapter 0. */
    private suspend fun openReader(book: Book): ReaderScreenModel {
        AppNavigatorProviders.register(AppNavigator())
        ReaderPlatformProviders.register(DesktopReaderPlatformProvider)
        registerDesktopTextMeasurer()
        // The first lambda builds read-aloud controls from the navigator, which is why the
        // navigator is registered above.
        val model = ReaderScreenModel({ DesktopReaderPlatformProvider.readAloudControls(AppNavigatorProviders.get(), it) }, { ReadBookShared() },
            navigate = { _, _, _ -> })
        // 400x300 with 16 px padding on every side leaves a 368x268 text area.
        model.viewModel.updateLayoutConfig(
            TextLayoutConfig(viewWidth = 400, viewHeight = 300, paddingLeft = 16, paddingTop = 16, paddingRight = 16, paddingBottom = 16,
                textSizePx = 24f, titleSizePx = 28f)
        )
        models += model
        model.initBook(book, 0, 0).join()
        // The wait ends only when the first page is not a message page.
        waitFor("chapter laid out") { model.readBook.curTextChapter.value?.pages?.firstOrNull()?.isMsgPage == false }
        return model
    }

    /**
     * Joins the text of every page of the current chapter, or gives an empty string when nothing
     * is laid out.
     */
    private fun ReaderScreenModel.text() = readBook.curTextChapter.value?.pages?.joinToString("") { it.text }.orEmpty()

    @Test
    fun readAloudGoesThroughParagraphsAndChapters() = runBlocking {
        val (book, toc) = webBook(2)
        TtsSettings.speechRate = 30f
        val model = openReader(book)
        // Launched in runBlocking's scope and cancelled at the end of the test.
        val follow = launch { observeReadAloud(model) }
        val spoken = HashSet<ReadAloudPosition>()
        // Collected on Default into a set, so only distinct positions are counted.
        val watch = launch(Dispatchers.Default) { ReadAloud.position.filterNotNull().collect { spoken += it } }
        model.readAloud!!.playPause()
        waitFor("highlight in chapter 2") { ReaderOverlays.tts?.chapterIndex == 1 && model.viewModel.durChapterIndex.value == 1 }
        waitFor("last chapter read") { model.viewModel.durChapterIndex.value == toc.lastIndex && ReadAloud.status.value == ReadAloud.STOP }
        // Each chapter must have had more than three distinct positions spoken.
        assertTrue(toc.indices.all { i -> spoken.count { it.chapterIndex == i } > 3 }, spoken.toString())
        waitFor("highlight cleared") { ReaderOverlays.tts == null }
        follow.cancel(); watch.cancel()
    }

    @Test
    fun autoPageTurnsPages() = runBlocking {
        val (book, _) = webBook()
        ReadBookConfigProviders.get().autoReadSpeed = 1
        val model = openReader(book)
        val pager = launch { observeAutoPage(model) }
        autoPageStart(model)
        // Pushes pending snapshot state writes to observers, so observeAutoPage sees the start
        // without a frame clock.
        Snapshot.sendApplyNotifications()
        // Progress is scored as chapter * 10 + page. Chapter 0 page 2 scores 2 and chapter 1 page
        // 0 scores 10, and both pass.
        waitFor("two pages turned", 8_000) { model.viewModel.durChapterIndex.value * 10 + model.viewModel.durPageIndex >= 2 }
        autoPageStop(model)
        pager.cancel()
    }

    @Test
    fun searchHitIsShownSteppedAndLeft() = runBlocking {
        val (book, _) = webBook()
        val model = openReader(book)
        // The first hit is expected to open chapter index 1 and the second index 2.
        val hits = listOf(SearchResult("陆川", 1, 0), SearchResult("陆川", 2, 0))
        model.searchContentQuery = "陆川"
        model.searchResultList = hits
        model.onSearchContentResult(hits[0])
        waitFor("jump to chapter 2") { model.viewModel.durChapterIndex.value == 1 && ReaderOverlays.search != null }
        // The highlight must start at the first occurrence of the query in the chapter's joined
        // page text.
        assertEquals(model.text().indexOf("陆川"), ReaderOverlays.search?.start)
        model.searchMenuState.navigate(1)
        waitFor("next hit") { model.viewModel.durChapterIndex.value == 2 }
        model.searchMenuState.clickExit()
        // Exiting search must return to chapter 0, where reading began, and clear the highlight.
        waitFor("back where reading was") { model.viewModel.durChapterIndex.value == 0 }
        assertEquals(null, ReaderOverlays.search)
    }

    @Test
    fun searchHitStaysOnItsTextWhenBubblesComeIn() = runBlocking {
        val model = openReader(webBook().first)
        val at = model.text().indexOf("灯芯")
        // Highlights the two characters of the word in chapter 0.
        ReaderOverlays.search = SearchHighlightOverlay(0, at, at + 2)
        val counts = launch { model.viewModel.observeReviewCounts() }
        // The ▨ mark shows that review bubbles were inserted into the text. The highlight start
        // must then still match the word's new offset.
        waitFor("bubbles") { '▨' in model.text() }
        assertEquals(model.text().indexOf("灯芯"), ReaderOverlays.search?.start)
        ReaderOverlays.search = null
        counts.cancel()
    }

    @Test
    fun bookmarkIsSavedFromTheReader() = runBlocking {
        val (book, _) = webBook()
        val model = openReader(book)
        model.addBookmark()
        // The cast fails the test if addBookmark posted any other dialog event.
        val event = model.dialogEvent.value as ReaderDialogEvent.AddBookmark
        model.saveBookmark(event.bookmark)
        val saved = home.db.bookmarkDao.getByBook(book.name, book.author).single()
        assertEquals("第一章 雨夜青灯" to 0, saved.chapterName to saved.chapterIndex)
    }

    @Test
    fun contentEditIsSavedAndReset() = runBlocking {
        val (book, _) = webBook()
        val model = openReader(book)
        model.saveChapterContent(model.currentChapter, "改过的正文\n第二段")
        waitFor("edited text shown") { model.text().contains("改过的正文") }
        // false is expected to give the edited text and true the site's original text.
        assertEquals("改过的正文\n第二段", model.loadChapterFullText(false))
        assertTrue(model.loadChapterFullText(true)!!.startsWith("山雨下了整夜"))
        model.viewModel.renameChapter(0, "序章")
        // getChapter suspends, so the non-suspending predicate wraps it in runBlocking.
        waitFor("renamed") { runBlocking { home.db.bookChapterDao.getChapter(book.bookUrl, 0)?.title } == "序章" }
    }

    @Test
    fun chapterSourceChangeReplacesTheText() = runBlocking {
        val (book, toc) = webBook()
        val model = openReader(book)
        model.replaceChapterContent(book, toc[0], "别处的正文")
        waitFor("other source's text shown") { model.text().contains("别处的正文") }
    }

    @Test
    fun chineseConversionRemakesTheText() = runBlocking {
        val (book, _) = webBook()
        val model = openReader(book)
        // The observer runs on the test scope, which stop() cancels. The delay gives it time to
        // subscribe before the converter changes.
        scope.launch { model.observeContentChanges() }
        delay(100)
        // Selects converter option 1, after which the chapter is expected in traditional
        // characters.
        EffectiveReplacesScreenModel { emptyList() }.dispatch(EffectiveReplacesUiEvent.ChineseConverterChanged(1))
        waitFor("traditional text shown") { model.text().contains("冰涼的青燈") }
    }

    @Test
    fun simulatedReadingOpensSoManyChaptersADay() = runBlocking {
        val model = openReader(webBook().first)
        val b = model.currentBook!!
        // Two chapters a day, starting at chapter 0 today, limits the book to 2 chapters. One move
        // forward succeeds and the next fails.
        b.config.apply { dailyChapters = 2; startChapter = 0; startDate = java.time.LocalDate.now().toString(); readSimulating = true }
        model.startSimulatedReading(b)
        assertEquals(2, model.readBook.chapterSize)
        assertTrue(model.viewModel.moveToNextChapter(false))
        assertTrue(!model.viewModel.moveToNextChapter(false))
    }

    @Test
    fun downloadDialogCachesTheRange() = runBlocking {
        val (book, toc) = webBook()
        val model = openReader(book)
        model.download(book, 2, 4)
        // Arguments 2 to 4 are expected to cache TOC indices 1 to 3. With four chapters, drop(1)
        // covers exactly those.
        waitFor("chapters 2 to 4 cached") { toc.drop(1).all { BookStorageProviders.get().getContent(book, it) != null } }
    }

    @Test
    fun reviewCountsShowOnThePage() = runBlocking {
        val (book, toc) = webBook()
        val model = openReader(book)
        val counts = launch { model.viewModel.observeReviewCounts() }
        // Collects (paragraph number, count) pairs from the review columns on every line of every
        // page.
        fun bubbles() = model.readBook.curTextChapter.value!!.pages.flatMap { p -> p.lines.flatMap { it.columns } }
            .filterIsInstance<ReviewColumn>().map { it.paraNum to it.count }
        waitFor("bubbles") { bubbles() == listOf(1 to 1, 2 to 2, 3 to 3) }
        // A second view model posts one review on paragraph 3, so its count goes from 3 to 4.
        ReviewViewModelShared(scope, SharedUiReviewPlatform).apply { setBook(book); setChapter(toc[0]); setParagraphIndex(3) }.reply("好", null) {}
        waitFor("count after a post") { bubbles() == listOf(1 to 1, 2 to 2, 3 to 4) }
        counts.cancel()
    }

    @Test
    fun dictionaryLooksUpWithALocalRule() = runBlocking {
        // The second rule is disabled and must not be offered. The first rule fills {{key}} into a
        // search URL on the stub site.
        home.db.dictRuleDao.insert(DictRule("站内", "$address/search?key={{key}}", "class.name@text"), DictRule("off", "x", enabled = false))
        val vm = DictViewModelShared(scope)
        val rules = CompletableDeferred<List<DictRule>>()
        vm.initData { rules.complete(it) }
        assertEquals(listOf("站内"), rules.await().map { it.name })
        val result = CompletableDeferred<String>()
        vm.dict(rules.await().single(), "林晚舟") { result.complete(it) }
        // The two matches are expected joined by a newline.
        assertEquals("青灯剑影\n云上书院", result.await())
    }

    @Test
    fun reviewListVotesAndPosts() = runBlocking {
        val (book, toc) = webBook()
        val toasts = ArrayList<String>()
        // Records every toast and returns fixed messages. The test ends by asserting that nothing
        // was toasted.
        val vm = ReviewViewModelShared(scope, object : ReviewPlatform {
            override fun toastOnUi(msg: String) { toasts += msg }
            override fun noCurrentBook() = "no book"
            override fun noSource() = "no source"
            override fun loadFailed(cause: String) = "load $cause"
            override fun operationFailed(cause: String) = "op $cause"
            override fun noActionRule() = "no rule"
        })
        vm.setBook(book); vm.setChapter(toc[0]); vm.setParagraphIndex(3)
        vm.load()
        waitFor("reviews") { vm.reviews.value.size == 3 }
        assertEquals("3", vm.totalCount.value)
        // Reviews arrive ordered by up-votes, 3, 2, 1, so index 2 is the least-voted one.
        assertEquals(listOf(3, 2, 1), vm.reviews.value.map { it.voteUpCount })
        val first = vm.reviews.value[2]
        vm.voteUp(first)
        waitFor("vote") { first.id in vm.votedIds.value }
        vm.reply("写得好", null) {}
        waitFor("posted review") { vm.reviews.value.any { it.content == "写得好" } }
        // The count for paragraph 3, read straight from the site, must include the new post.
        assertEquals(4, WebBook.getReviewCountAwait(source, book, toc[0]).getOrThrow()[3])
        val mine = vm.reviews.value.first { it.content == "写得好" }
        // Passing the review's id makes this a reply to it rather than a new review.
        vm.reply("同意", mine.id) {}
        waitFor("reply counted") { vm.reviews.value.first { it.id == mine.id }.replyCount == 1 }
        // Sort option 1 is expected to put the newest review first.
        vm.changeSort(1)
        waitFor("newest first") { vm.reviews.value.firstOrNull()?.id == mine.id }
        assertTrue(toasts.isEmpty(), toasts.toString())
    }
}
