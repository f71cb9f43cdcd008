/*
 * Runs the manga, audio, video and RSS readers against the media sources of a stub book site.
 * Field initializers run in order: the test home is created, the site is started, its media
 * sources are downloaded and keyed by bookSourceType, and the database is read from the registry.
 * found stores a source of a given type and returns the details of its single search hit.
 * mangaScene renders the manga route off screen for the tests that drive it with pointer events
 * and frames. The audio player is shared, so tests stop it explicitly.
 */
package io.legado.app.ui.book

import coil3.PlatformContext
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.window.WindowState
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.root.PlatformServiceProviders
import io.legado.app.ui.root.ScreenModelStore
import io.legado.app.ui.root.desktop.DesktopPlatformServices
import io.legado.app.ui.route.ChangeSourceTask
import io.legado.app.ui.route.MangaReaderRoute
import io.legado.app.ui.route.bookInfoScopeBody
import io.legado.app.ui.route.bootBookInfo
import kotlinx.coroutines.delay
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.BookSource
import io.legado.app.help.book.BookHelpShared
import io.legado.app.help.book.BookType
import io.legado.app.help.book.isNotShelf
import io.legado.app.help.book.removeType
import io.legado.app.help.image.DecodedImageResult
import io.legado.app.help.image.loadMangaPage
import io.legado.app.model.chapter.ChapterLoadState
import io.legado.app.model.AudioPlayShared
import io.legado.app.model.rss.RssContentResult
import io.legado.app.model.rss.RssHelp
import io.legado.app.model.webBook.WebBook
import io.legado.app.ui.book.audio.AudioPlayScreenModel
import io.legado.app.ui.book.audio.AudioPlayUiEvent
import io.legado.app.ui.book.info.BookInfoScreenModel
import io.legado.app.ui.book.manga.MangaReaderScreenModel
import io.legado.app.ui.book.manga.MangaReaderUiEvent
import io.legado.app.ui.book.manga.entities.MangaPage
import io.legado.app.ui.book.manga.mangaImageLoader
import io.legado.app.ui.book.rss.ReadRssScreenModel
import io.legado.app.ui.book.video.StandInVideoController
import io.legado.app.ui.book.video.VideoPlayScreenModel
import io.legado.app.ui.book.video.VideoPlayUiEvent
import io.legado.app.ui.browser.PageBlock
import io.legado.app.ui.config.TestHome
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.toRouteRef
import io.legado.app.ui.route.collectReadRssState
import io.legado.app.ui.route.confirmAddToShelf
import io.legado.app.ui.route.removeFromShelf
import io.legado.app.ui.route.skipAddToShelf
import io.legado.app.ui.route.toggleStarAddToBookshelf
import io.legado.app.ui.rss.ReadRssViewModelShared
import io.legado.app.utils.KS_JSON
import io.legado.stubs.booksite.BookSite
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The manga, audio, video and RSS readers against the stub book site's media sources. */
class MediaReadersTest {
    private val home = TestHome()
    private val site = BookSite()
    private val address = site.start(0)
    /**
     * Downloads a source list from the running site; use closes the response.
     */
    private fun sources(path: String) = OkHttpClient().newCall(Request.Builder().url("$address/$path").build()).execute()
        .use { KS_JSON.decodeFromString<List<BookSource>>(it.body!!.string()) }
    private val media = sources("mediasource.json").associateBy { it.bookSourceType }
    private val db = AppDbProviders.get()

    @AfterTest
    fun stop() {
        site.stop()
        home.close()
    }

    /**
     * Waits up to ms, 15 s by default, for the first value that passes pred; a StateFlow replays
     * its current value, so a state that is already true returns at once.
     */
    private suspend fun <T> StateFlow<T>.await(ms: Long = 15_000, pred: (T) -> Boolean): T = withTimeout(ms) { first(pred) }

    private suspend fun found(type: Int, key: String): Book {
        val source = media.getValue(type)
        db.bookSourceDao.insert(source)
        // single() fails unless the search finds exactly one book.
        return WebBook.getBookInfo(source, WebBook.searchBook(source, key).single().toBook())
    }

    @Test
    fun mangaReaderListsPagesAndKeepsThePlace() = runBlocking {
        val book = found(2, "画中游")
        // The type is a bit set, and the image bit marks a manga book.
        assertTrue(book.type and BookType.image != 0)
        db.bookDao.insert(book)
        val model = MangaReaderScreenModel()
        model.dispatch(MangaReaderUiEvent.Init(book, null, null))
        // Items mix pages with other entries, so pages are picked out by type after waiting for
        // the first chapter's three pages.
        val s = model.state.await { it.pageCount == 3 }
        val pages = s.items.filterIsInstance<MangaPage>()
        assertEquals("$address/img/7-1-2.png", pages[1].mImageUrl)
        // Loads the second page's image through the manga loader, which must give a static bitmap
        // 114 px wide.
        val page = mangaImageLoader.loadMangaPage(PlatformContext.INSTANCE, pages[1].mImageUrl, book, model.currentSource, false)
        assertEquals(114, (page as DecodedImageResult.Static).bitmap.width)
        model.onCenterItemChanged(s.items.indexOf(pages[2]), false)
        // Progress is saved asynchronously, so the DAO is polled every 50 ms, for up to 5 s, until
        // it records page 2.
        withTimeout(5_000) { while (db.bookDao.getBook(book.bookUrl)!!.durChapterPos != 2) kotlinx.coroutines.delay(50) }
        model.dispatch(MangaReaderUiEvent.NextChapter)
        assertEquals("第二话 出画", model.state.await { it.curChapterIndex == 1 && it.pageCount == 2 }.chapterTitle)
        // Chapter 9 does not exist and must give an error state. Retry then passes through loading
        // and must land on an error again.
        model.dispatch(MangaReaderUiEvent.OpenChapter(9, 0))
        model.state.await { it.loadState is ChapterLoadState.Error }
        model.dispatch(MangaReaderUiEvent.Retry)
        assertTrue(model.state.await { it.loadState !is ChapterLoadState.Loading }.loadState is ChapterLoadState.Error)
        model.onCleared()
    }

    /** The manga reader route on 画中游 in a [width] x 800 scene, with its screen model, its first chapter shown at page [pos]. */
    private suspend fun mangaScene(width: Int = 1280, pos: Int = 0): Pair<ImageComposeScene, MangaReaderScreenModel> {
        // durChapterPos is set before the insert so that the route opens at that page.
        val book = found(2, "画中游").also { it.durChapterPos = pos; db.bookDao.insert(it) }
        PlatformServiceProviders.register(DesktopPlatformServices(WindowState()))
        val navigator = AppNavigator(listOf(AppRoute.MangaReader(book.toRouteRef())))
        val entry = navigator.backStack.value.single()
        val store = ScreenModelStore()
        val scene = ImageComposeScene(width, 800) { AppTheme { MangaReaderRoute(entry, navigator, store) } }
        val model = store.getOrCreateTyped<MangaReaderScreenModel>(entry)
        // Renders every 20 ms until the first chapter's pages are counted, for up to 15 s.
        withTimeout(15_000) { while (model.state.value.pageCount == 0) { scene.render(); delay(20) } }
        return scene to model
    }

    @Test
    fun mangaWheelOnAtAChapterEndOpensTheNext() = runBlocking {
        val (scene, model) = mangaScene()
        // the vertical list scrolls to its end and stops there: wheeling on opens the next chapter
        withTimeout(15_000) {
            // Scrolls down 5 units at the centre with real frame times until the chapter index
            // leaves 0.
            while (model.state.value.curChapterIndex == 0) { scene.sendPointerEvent(PointerEventType.Scroll, Offset(640f, 400f), scrollDelta = Offset(0f, 5f)); scene.render(System.nanoTime()); delay(20) }
        }
        scene.close()
        model.onCleared()
    }

    @Test
    fun mangaKeepsTheOpeningPageWhileShortPagesShowTheNextAtTheCentre() = runBlocking {
        // 3 × 210 = 630 px fits inside 800, so page 1 (210–420) already covers the 400 px centre.
        // The first assertion shows the opening page still counts while nothing has moved.
        val (scene, model) = mangaScene(400) // three 210 px pages on an 800 px screen
        scene.frames(60)
        assertEquals(0, model.state.value.currentPage)
        // the wheel lets the page at the centre count again
        scene.sendPointerEvent(PointerEventType.Scroll, Offset(200f, 400f), scrollDelta = Offset(0f, -1f))
        scene.frames(30)
        assertEquals(1, model.state.value.currentPage)
        scene.close()
        model.onCleared()
    }

    @Test
    fun mangaOpensOnTheSavedLastPageWhenItsImagesComeInAfterTheJump() = runBlocking {
        // the pages wait for their images in short placeholders, so the jump to the last one stops at the list's end
        val (scene, model) = mangaScene(pos = 2)
        scene.frames(60)
        // A one-unit scroll after the layout settles; the current page must then be the saved page
        // 2.
        scene.sendPointerEvent(PointerEventType.Scroll, Offset(640f, 400f), scrollDelta = Offset(0f, 1f))
        scene.frames(30)
        assertEquals(2, model.state.value.currentPage)
        scene.close()
        model.onCleared()
    }

    @Test
    fun mangaPagingOnLoadsTheNextChapterOnlyFromTheEnd() = runBlocking {
        val (scene, model) = mangaScene()
        // a tap at the bottom right pages on
        suspend fun pageOn() = listOf(PointerEventType.Press to 1, PointerEventType.Release to 40).forEach { (type, n) -> scene.sendPointerEvent(type, Offset(1200f, 750f)); scene.frames(n) }
        // True when any node reads "Next: 第二话 出画" and its bottom lies inside the 800 px high
        // screen.
        fun endShown() = scene.semanticsOwners.flatMap { it.rootSemanticsNode.all() }
            .any { "Next: 第二话 出画" in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } && it.boundsInRoot.bottom <= 800f }
        repeat(6) { if (!endShown()) pageOn() }
        assertTrue(endShown())
        // Reaching the end alone must not start loading: the reader stays in chapter 0 and idle
        // until one more page-on.
        assertEquals(0 to ChapterLoadState.Idle, model.state.value.let { it.curChapterIndex to it.loadState })
        pageOn()
        model.state.await { it.curChapterIndex == 1 }
        scene.close()
        model.onCleared()
    }

    /**
     * Pre-order flattening of the semantics tree.
     */
    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
    /**
     * Renders with the real clock and then waits 16 ms, about sixty frames a second.
     */
    private suspend fun ImageComposeScene.frames(n: Int) = repeat(n) { render(System.nanoTime()); delay(16) }

    @Test
    fun mangaAutoPagingGoesOnInTheChapterOpenedSinceItStarted() = runBlocking {
        val (scene, model) = mangaScene(400) // a chapter's pages fit on the screen
        // Slowest speed, set before auto paging is switched on through the menu below.
        model.setAutoPageSpeed(1)
        model.dispatch(MangaReaderUiEvent.OpenChapter(1, 0))
        model.state.await { it.curChapterIndex == 1 && it.pageCount == 2 }
        listOf(PointerEventType.Press, PointerEventType.Release).forEach { scene.sendPointerEvent(it, Offset(200f, 400f)); scene.frames(1) } // the menu
        scene.frames(30)
        scene.semanticsOwners.flatMap { it.rootSemanticsNode.all() }.first { "Auto page" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
            .config[SemanticsActions.OnClick].action!!()
        scene.frames(100) // it pages a while at the end of the second chapter
        model.dispatch(MangaReaderUiEvent.OpenChapter(0, 0))
        model.state.await { it.curChapterIndex == 0 && it.pageCount == 3 }
        // paging on at the end of the first chapter's three pages opens the second
        withTimeout(10_000) { while (model.state.value.curChapterIndex == 0) scene.frames(1) }
        scene.close()
        model.onCleared()
    }

    @Test
    fun mangaPageSliderGoesToTheNearestPage() = runBlocking {
        val (scene, model) = mangaScene()
        // The slider sits at y 724, so that is the default; each event is followed by one frame.
        suspend fun send(type: PointerEventType, x: Float, y: Float = 724f) { scene.sendPointerEvent(type, Offset(x, y)); scene.frames(1) }
        send(PointerEventType.Press, 640f, 400f); send(PointerEventType.Release, 640f, 400f) // a tap in the middle opens the menu
        scene.frames(30)
        // pages 0 to 2 lie from x 62 to 1218 on the slider at y 724; let go at 1.6
        send(PointerEventType.Press, 62f)
        (1..10).forEach { send(PointerEventType.Move, 62f + 93.8f * it) }
        // The slider spans 1218 − 62 = 1156 px for pages 0 to 2, or 578 px a page. The last move
        // reaches 62 + 93.8 × 10 = 1000, and (1000 − 62) / 578 ≈ 1.62 rounds to page 2, for which
        // contentPos must read 3.
        send(PointerEventType.Release, 1000f)
        scene.frames(30)
        assertEquals(3, model.state.value.contentPos)
        scene.close()
        model.onCleared()
    }

    @Test
    fun audioPlayerPlaysChaptersInTurnAndAddsToShelf() = runBlocking {
        val book = found(1, "夜航电台")
        val model = AudioPlayScreenModel()
        model.dispatch(AudioPlayUiEvent.Init(book, null, null))
        // Waits until the first episode is playing and reports its 2000 ms length.
        val s = model.state.await { it.durationMs == 2000L && it.playing }
        assertEquals("第一期 起风", s.chapterTitle)
        // The lyrics must keep their inline time tags.
        assertTrue(s.lyrics!!.contains("<00:01.50>起了"), s.lyrics)
        model.dispatch(AudioPlayUiEvent.SetSpeed(2f))
        // the first chapter ends after a second at double speed and the second one plays
        assertEquals("第二期 落雨", model.state.await { it.chapterTitle == "第二期 落雨" && it.playing }.chapterTitle)
        // Playing alone must not store the book.
        assertFalse(db.bookDao.has(book.bookUrl))
        val navigator = AppNavigator(listOf(AppRoute.Main, AppRoute.AudioPlay(book.toRouteRef())))
        // Answering Yes on leaving pops the player, leaving one entry, and stores the book's two
        // chapters.
        navigator.confirmAddToShelf()
        assertEquals(1, navigator.backStack.value.size)
        assertEquals(2, db.bookChapterDao.getChapterList(book.bookUrl).size)
        // The player is shared across models, so it is stopped here or it would keep playing into
        // the next test.
        AudioPlayShared.stop()
        model.onCleared()
    }

    @Test
    fun audioPlayerOpenedAgainWhilePlayingFollowsTheStoredShelfState() = runBlocking {
        val book = found(1, "夜航电台")
        AudioPlayScreenModel().dispatch(AudioPlayUiEvent.Init(book, null, null))
        AudioPlayShared.status.await { it.playing }
        // The first model is not kept, and leaving declines the shelf, while playback goes on in
        // the shared player.
        AppNavigator(listOf(AppRoute.Main, AppRoute.AudioPlay(book.toRouteRef()))).skipAddToShelf()
        // Book info adds the book while it still plays; the shelf's cover opens the player again
        db.bookDao.insert(book.copy().apply { removeType(BookType.notShelf) })
        val model = AudioPlayScreenModel()
        model.dispatch(AudioPlayUiEvent.Init(book, null, null))
        model.state.await { it.inShelf }
        // the next episode stores its progress, and the book stays on the shelf
        model.dispatch(AudioPlayUiEvent.Next)
        model.state.await { it.chapterTitle == "第二期 落雨" && it.playing }
        // Saving the next episode's progress must not bring the off-shelf flag back.
        assertFalse(db.bookDao.getBook(book.bookUrl)!!.isNotShelf)
        AudioPlayShared.stop()
        model.onCleared()
    }

    @Test
    fun bookInfoShowsAnAudioBookAddedInThePlayerAfterAChangeOfSource() = runBlocking {
        val book = found(1, "夜航电台")
        val navigator = AppNavigator(listOf(AppRoute.Main))
        navigator.push(AppRoute.BookInfo(book.toRouteRef()), "book_info")
        val (entry, info) = navigator.backStack.value.last() to BookInfoScreenModel(book)
        bootBookInfo(info, this, book, true, "", "error", info.bookSource)
        // Keeps the info model following navigation until the job is cancelled.
        val job = launch { bookInfoScopeBody(navigator, info, book, "", "error", true, info.bookSource, entry, info.scope) }
        navigator.push(AppRoute.AudioPlay(book.toRouteRef()), "reader")
        val player = AudioPlayScreenModel()
        player.dispatch(AudioPlayUiEvent.Init(book, null, null))
        player.state.await { it.playing }
        // the player changes to the other source's copy, and back is answered Yes
        val other = media.getValue(1).let { it.copy(bookSourceUrl = "${it.bookSourceUrl}#2") }.also { db.bookSourceDao.insert(it) }
        val moved = book.copy(bookUrl = "${book.bookUrl}#2", origin = other.bookSourceUrl)
        // Switches the player to the other source's copy, using the chapters fetched from that
        // source.
        ChangeSourceTask(other, WebBook.getChapterList(other, moved), moved, player).run()
        navigator.confirmAddToShelf()
        assertEquals(moved.bookUrl, info.state.await { it.book?.origin == other.bookSourceUrl }.book!!.bookUrl)
        assertTrue(info.state.value.inBookshelf)
        assertEquals(other, info.bookSource.value)
        job.cancel()
        AudioPlayShared.stop()
        player.onCleared()
        info.onCleared()
    }

    @Test
    fun videoPlayerPlaysResolutionsAndChapters() = runBlocking {
        val book = found(4, "小城影像")
        val model = VideoPlayScreenModel()
        val controller = StandInVideoController(model, model::onPlaybackEnded).also { model.controller = it }
        model.dispatch(VideoPlayUiEvent.ShowBook(book, null, null))
        assertEquals(listOf("标清", "高清"), model.state.await { it.resolutions.size == 2 }.resolutions.map { it.name })
        // The first chapter must start playing at 4000 ms long.
        controller.player.status.await { it.durationMs == 4000L && it.playing }
        model.selectResolution(1)
        // Choosing the second resolution must point the play request at the HD URL.
        assertTrue(model.playRequest.value!!.url.endsWith("/video/9-1.mp4?hd=1"))
        model.onNextChapter()
        // The next chapter offers one resolution, so the multi-resolution switch must be off.
        assertFalse(model.state.await { it.curChapterIndex == 1 && it.resolutions.size == 1 }.hasMultiResolution)
        controller.release()
        model.onCleared()
    }

    @Test
    fun rssArticleLoadsAndStars() = runBlocking {
        val source = sources("booksource.json").single().also { db.bookSourceDao.insert(it) }
        val article = "$address/book/1/1"
        // An RSS article stands in as a book that is off the shelf, with the article URL as both
        // bookUrl and tocUrl.
        val book = Book(bookUrl = article, tocUrl = article, origin = source.bookSourceUrl, name = "青灯剑影", type = BookType.rss or BookType.notShelf)
        val model = ReadRssScreenModel()
        val shared = ReadRssViewModelShared(model.scope)
        // Copies the shared RSS state into the screen model until cancelled at the end of the
        // test.
        val job = launch { collectReadRssState(shared, model) }
        shared.loadContent(book, 0)
        val page = model.state.await { it.page != null }.page!!
        // The first block of the loaded page must be text taken from the article.
        assertTrue((page.blocks.first() as PageBlock.Text).text.startsWith("山雨下了整夜"))
        assertEquals(article, model.state.value.currArticle!!.url)
        // an article about HTML: a line that only begins with a tag is its text, not an image
        val about = BookChapter(url = "$address/about", title = "HTML", bookUrl = article, index = 1).also { db.bookChapterDao.insert(it) }
        BookHelpShared.saveText(book, about, "<img src=\"a.png\"> puts a picture on the page")
        // A line that starts with a tag must be escaped as text and wrapped in a paragraph.
        assertEquals("<p>&lt;img src=\"a.png\"&gt; puts a picture on the page</p>", (RssHelp.loadRssContent(book, 1) as RssContentResult.Content).html)
        // Starring adds the article to the shelf, and removeFromShelf must take it off again.
        toggleStarAddToBookshelf(book)
        assertTrue(db.bookDao.has(article))
        removeFromShelf(book)
        assertFalse(db.bookDao.has(article))
        job.cancel()
        model.onCleared()
    }
}
