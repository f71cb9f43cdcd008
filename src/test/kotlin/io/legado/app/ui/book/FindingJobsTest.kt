/*
 * Drives the screen models for finding and viewing books against a stub book site and a fresh
 * database in a temporary home directory. setUp registers the database and the desktop
 * change-source platform, starts the site on a free port, downloads its booksource.json and stores
 * the single source it lists, which the tests then use. shelfBook searches for the site's first
 * book, fetches its details and chapters and stores both. Tests mostly await state flows by
 * predicate, and run bounds each test at twenty seconds.
 */
package io.legado.app.ui.book

import io.legado.app.data.AppDatabase
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.Bookmark
import io.legado.app.help.book.BookHelpShared
import io.legado.app.help.book.BookType
import io.legado.app.help.book.changeSourceTo
import io.legado.app.help.book.isAudio
import io.legado.app.help.book.isNotShelf
import io.legado.app.help.book.removeType
import io.legado.app.help.config.installBaseProviders
import io.legado.app.help.source.exploreKinds
import io.legado.app.model.webBook.WebBook
import io.legado.app.ui.book.changecover.ChangeCoverViewModelShared
import io.legado.app.ui.book.changesource.ChangeBookSourcePlatformProviders
import io.legado.app.ui.book.changesource.ChangeBookSourceViewModelShared
import io.legado.app.ui.book.changesource.DesktopChangeBookSourcePlatform
import io.legado.app.ui.book.explore.ExploreShowScreenModel
import io.legado.app.ui.book.info.BookInfoScreenModel
import io.legado.app.ui.book.info.edit.BookInfoEditModel
import io.legado.app.ui.book.read.AddToBookshelfLambda
import io.legado.app.ui.book.search.SearchScreenModel
import io.legado.app.ui.book.searchContent.SearchContentScreenModel
import io.legado.app.ui.book.toc.TocModel
import io.legado.app.ui.bookshelf.toCoverBook
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.RouteResultPayload
import io.legado.app.ui.root.toRouteRef
import io.legado.app.ui.route.bookInfoScopeBody
import io.legado.app.ui.route.bootBookInfo
import io.legado.app.ui.route.writeBookmarkMd
import io.legado.app.utils.KS_JSON
import io.legado.stubs.booksite.BookSite
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.root.ScreenModelStore
import io.legado.app.ui.route.ExploreShowRoute
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Search, explore, book info and edit, toc, bookmarks, change source and cover, search in a book, against the stub site. */
class FindingJobsTest {
    private lateinit var dir: File
    private lateinit var db: AppDatabase
    /**
     * Built with each test instance; started in setUp and stopped in tearDown.
     */
    private val site = BookSite()
    private lateinit var source: BookSource
    private val appDb get() = AppDbProviders.get()

    @BeforeTest
    fun setUp() {
        dir = Files.createTempDirectory("legado-finding").toFile()
        System.setProperty("legado.home", dir.path)
        installBaseProviders()
        db = AppDatabase.create(File(dir, "legado.db"))
        AppDbProviders.register(db)
        ChangeBookSourcePlatformProviders.register(DesktopChangeBookSourcePlatform)
        val address = site.start(0)
        // use closes the HTTP response, and single() fails unless the site lists exactly one
        // source.
        source = OkHttpClient().newCall(Request.Builder().url("$address/booksource.json").build()).execute()
            .use { KS_JSON.decodeFromString<List<BookSource>>(it.body!!.string()).single() }
        // setUp is not a suspend function, so the insert goes through the blocking run helper
        // below, not the standard library's run.
        run { appDb.bookSourceDao.insert(source) }
    }

    @AfterTest
    fun tearDown() {
        site.stop()
        dir.deleteRecursively()
    }

    /**
     * Blocks with a 20 000 ms limit, double the limit in the rule tests, since these tests make
     * HTTP calls to the stub site.
     */
    private fun <T> run(block: suspend CoroutineScope.() -> T) = runBlocking { withTimeout(20_000) { block() } }

    /** The first book of the site, on the shelf with its chapters. */
    private suspend fun shelfBook(): Book {
        // The first search hit is turned into a book, and getBookInfo fills in its details; the
        // chapter list is fetched separately and spread into the DAO's vararg insert.
        val book = WebBook.getBookInfo(source, WebBook.searchBook(source, "青灯剑影").first().toBook())
        val toc = WebBook.getChapterList(source, book)
        appDb.bookDao.insert(book)
        appDb.bookChapterDao.insert(*toc.toTypedArray())
        return book
    }

    @Test
    fun searchMergesResultsByBook() = run {
        val model = SearchScreenModel()
        model.search("林晚舟")
        // Waits until searching has stopped and some progress has been recorded. The search is by
        // author, and the two books must come back as separate items in this order.
        val state = model.state.first { !it.searching && it.progress.isNotEmpty() }
        assertEquals(listOf("青灯剑影", "云上书院"), state.items.map { it.book.name })
        model.onCleared()
    }

    @Test
    fun explorePagesAndAddsToShelf() = run {
        val model = ExploreShowScreenModel()
        // Uses the source's second explore kind, whose first page in booksFlow must hold exactly
        // these two books.
        model.vm.initData(source, "都市", source.exploreKinds()[1].url!!)
        val books = model.vm.booksFlow.first()
        assertEquals(listOf("长街旧事", "南方有雪"), books.map { it.name })
        model.vm.addToShelf(books[0])
        // The shelf lookup is by name and author, not by URL.
        assertTrue(appDb.bookDao.getBook("长街旧事", "苏白") != null)
        model.onCleared()
    }

    @Test
    fun exploreGoesOnPagingAfterAnOptionChange() = run {
        // The explore screen defines one option group, "类", with two choices. The chosen value
        // fills {{类}} in the URL template, and {{page}} takes the page number.
        val kinds = source.copy(exploreScreen = """[{"name":"类","options":{"甲":"玄幻","乙":"都市"}}]""")
        val navigator = AppNavigator(listOf(AppRoute.ExploreShow(kinds, "分类", "/explore/{{类}}?page={{page}}")))
        val entry = navigator.backStack.value.single()
        val store = ScreenModelStore()
        // Renders the real route off screen at 400 × 800. The model is taken from the same store
        // and entry that the route uses.
        val scene = ImageComposeScene(400, 800) { AppTheme { ExploreShowRoute(entry, navigator, store) } }
        val model = store.getOrCreateTyped<ExploreShowScreenModel>(entry)
        val state = model.state
        // the second page of a kind is empty: the footer says so once it has been asked for
        suspend fun lastPageOf(kind: String) {
            // Renders a frame every 20 ms until the footer shows the end and the first book
            // belongs to the given kind, then renders five more frames. The loop is bounded only
            // by run's timeout.
            while (state.value.footerText != "No more books" || state.value.books.firstOrNull()?.kind != kind) { scene.render(); delay(20) }
            repeat(5) { scene.render(); delay(20) }
        }
        lastPageOf("玄幻")
        // Press then release at the point where the layout draws the option's chip in a 400 px
        // wide scene; a layout change moves this point.
        listOf(PointerEventType.Press, PointerEventType.Release).forEach { scene.sendPointerEvent(it, Offset(118f, 83f)) } // option 乙
        lastPageOf("都市")
        scene.close()
        model.onCleared()
    }

    @Test
    fun bookInfoBootsAndTogglesShelf() = run {
        // The book is built from a search hit and is not stored, so the first toggleShelf adds it.
        val found = WebBook.searchBook(source, "青灯剑影").first().toCoverBook(false)
        val model = BookInfoScreenModel(found)
        bootBookInfo(model, this, found, true, "", "error", mutableStateOf<BookSource?>(null))
        // Booting must load all four chapters and show the first one's title as the toc text.
        assertEquals(4, model.getLoadedChapterList().size)
        assertEquals("第一章 雨夜青灯", model.state.value.tocText)
        // The first toggle stores the book with its four chapters, and the second removes the book
        // record.
        model.toggleShelf()
        assertEquals(4, appDb.bookChapterDao.getChapterList(found.bookUrl).size)
        model.toggleShelf()
        assertNull(appDb.bookDao.getBook(found.bookUrl))
        model.onCleared()
    }

    @Test
    fun bookInfoFollowsTheReaderAndKeepsChapters() = run {
        val book = shelfBook()
        val navigator = AppNavigator()
        navigator.push(AppRoute.BookInfo(book.toRouteRef()), "book_info")
        val (entry, model) = navigator.backStack.value.last() to BookInfoScreenModel(book)
        bootBookInfo(model, this, book, false, "", "error", model.bookSource)
        // Runs in the test's scope and keeps going until cancelled, so the info model can react to
        // pushes and pops while the test moves through the navigator.
        val job = launch { bookInfoScopeBody(navigator, model, book, "", "error", false, model.bookSource, entry, model.scope) }
        navigator.push(AppRoute.Reader(book.toRouteRef()), "reader")
        val third = appDb.bookChapterDao.getChapterList(book.bookUrl)[2].title
        // Progress is written to storage while the reader is on top. Popping back must make the
        // info model show index 2 and that chapter's title.
        appDb.bookDao.update(book.copy(durChapterIndex = 2, durChapterTitle = third))
        navigator.pop()
        assertEquals(2, model.state.first { it.tocText == third }.book!!.durChapterIndex)
        // Taking the book off the shelf and putting it back must still leave its four chapters
        // stored.
        model.toggleShelf()
        model.toggleShelf()
        assertEquals(4, appDb.bookChapterDao.getChapterList(book.bookUrl).size)
        // a change of source in the reader stores the book under the new source's bookUrl
        val other = source.copy(bookSourceUrl = "${source.bookSourceUrl}#2").also { appDb.bookSourceDao.insert(it) }
        navigator.push(AppRoute.Reader(book.toRouteRef()), "reader")
        val moved = book.copy(bookUrl = "${book.bookUrl}#2", origin = other.bookSourceUrl)
        // The stored book moves to the new bookUrl and origin. After the pop, the info model must
        // show the moved book, still on the shelf, with bookSource set to the other source.
        appDb.bookDao.getBook(book.bookUrl)!!.changeSourceTo(moved, appDb.bookChapterDao.getChapterList(book.bookUrl), true)
        navigator.pop()
        assertEquals(moved.bookUrl, model.state.first { it.book?.origin == other.bookSourceUrl }.book!!.bookUrl)
        assertTrue(model.state.value.inBookshelf)
        assertEquals(other, model.bookSource.value)
        // Cancelled before onCleared so the launched body stops collecting first.
        job.cancel()
        model.onCleared()
    }

    @Test
    fun bookInfoShowsABookAddedInTheReaderAfterAChangeOfSource() = run {
        val book = WebBook.getBookInfo(source, WebBook.searchBook(source, "青灯剑影").first().toCoverBook(false))
        val navigator = AppNavigator()
        navigator.push(AppRoute.BookInfo(book.toRouteRef()), "book_info")
        val (entry, model) = navigator.backStack.value.last() to BookInfoScreenModel(book)
        bootBookInfo(model, this, book, true, "", "error", model.bookSource)
        val job = launch { bookInfoScopeBody(navigator, model, book, "", "error", true, model.bookSource, entry, model.scope) }
        navigator.push(AppRoute.Reader(book.toRouteRef()), "reader")
        // the reader changes source: the book from the other source is still off the shelf until the reader's question is answered Yes
        val other = source.copy(bookSourceUrl = "${source.bookSourceUrl}#2").also { appDb.bookSourceDao.insert(it) }
        val toc = WebBook.getChapterList(source, book)
        // The flag is removed from the copy that is passed in, yet the book returned by
        // changeSourceTo (called with false) must still be off the shelf.
        val moved = book.changeSourceTo(book.copy(bookUrl = "${book.bookUrl}#2", origin = other.bookSourceUrl).apply { removeType(BookType.notShelf) }, toc, false)
        assertTrue(moved.isNotShelf)
        // The book is stored only here; the pop then passes it back to the info model as an edit
        // result.
        AddToBookshelfLambda(moved, toc, null).invokeSuspend()
        navigator.pop(RouteResultPayload.BookEdited(moved))
        assertEquals(moved.bookUrl, model.state.first { it.book?.origin == other.bookSourceUrl }.book!!.bookUrl)
        assertTrue(model.state.value.inBookshelf)
        assertEquals(other, model.bookSource.value)
        job.cancel()
        model.onCleared()
    }

    @Test
    fun bookInfoEditSavesShelfBook() = run {
        val book = shelfBook()
        val model = BookInfoEditModel(book)
        // Renames the book and sets type index 1, which must come out as an audio book once saved.
        model.edit { it.copy(name = "新名字", typeIndex = 1) }
        val saved = model.save()
        assertEquals("新名字", appDb.bookDao.getBook(book.bookUrl)!!.name)
        assertTrue(saved.isAudio)
    }

    @Test
    fun tocLoadsAndReverses() = run {
        val book = WebBook.getBookInfo(source, WebBook.searchBook(source, "青灯剑影").first().toBook())
        appDb.bookDao.insert(book)
        // A bookmark for chapter 2, tied to the book by name and author. The book is stored
        // without its chapters, so load has to fetch and store all four.
        appDb.bookmarkDao.insert(Bookmark(bookName = book.name, bookAuthor = book.author, chapterIndex = 2, bookText = "x"))
        val model = TocModel(book)
        model.load()
        assertEquals(4, appDb.bookChapterDao.getChapterList(book.bookUrl).size)
        assertEquals(1, model.bookmarks.value.size)
        // reverse rewrites the stored order, so the fourth chapter now comes first.
        model.reverse()
        assertEquals("第四章 剑冢", appDb.bookChapterDao.getChapterList(book.bookUrl).first().title)
        // The origin names no stored source. load must then leave an empty list and set error
        // instead of throwing.
        val sourceless = TocModel(book.copy(bookUrl = "${book.bookUrl}?gone", origin = "${source.bookSourceUrl}/gone"))
        sourceless.load()
        assertTrue(sourceless.chapters.value!!.isEmpty() && sourceless.error.value != null)
    }

    @Test
    fun bookmarksExportAsMarkdown() = run {
        val book = Book(name = "青灯剑影", author = "林晚舟")
        appDb.bookmarkDao.insert(Bookmark(1, book.name, book.author, 0, 0, "第一章 雨夜青灯", "灯芯无火自明", "好句"))
        val out = File(dir, "b.md")
        writeBookmarkMd(book, appDb.bookmarkDao, out.path)
        // The output must hold the chapter title, the marked text as a Markdown quote line ("> "),
        // and the note.
        assertTrue(out.readText().let { "第一章 雨夜青灯" in it && "> 灯芯无火自明" in it && "好句" in it })
    }

    @Test
    fun changeSourceMovesTheShelfBook() = run {
        // The old book's source, "old", is not stored, and its progress is given only as a chapter
        // title. After the move, the new record must be at index 1.
        val old = Book(bookUrl = "old://1", origin = "old", name = "青灯剑影", author = "林晚舟", durChapterTitle = "第二章 灯中人")
        appDb.bookDao.insert(old)
        val vm = ChangeBookSourceViewModelShared(old)
        // refresh must report true before a search is started.
        assertTrue(vm.refresh())
        vm.startSearch()
        val found = vm.searchDataFlow.first { it.isNotEmpty() }.single()
        // Waits until the search is no longer running, so no result arrives after the move below.
        vm.searchStateFlow.first { !it }
        val (_, newBook, toc) = vm.loadBook(found)
        old.changeSourceTo(newBook, toc, true)
        // The move deletes the old record and stores the book under the new bookUrl.
        assertNull(appDb.bookDao.getBook(old.bookUrl))
        assertEquals(1, appDb.bookDao.getBook(newBook.bookUrl)!!.durChapterIndex)
        vm.onCleared()
    }

    @Test
    fun changeCoverFindsCovers() = run {
        val vm = ChangeCoverViewModelShared("青灯剑影", "林晚舟")
        // The cover search by name and author must find exactly one cover, served from the stub
        // site's own address.
        assertEquals(listOf("${site.address}/cover/1.png"), vm.dataFlow.first { it.isNotEmpty() }.map { it.coverUrl })
        vm.onCleared()
    }

    @Test
    fun searchContentFindsCachedChapterText() = run {
        val book = shelfBook()
        val chapter = appDb.bookChapterDao.getChapterList(book.bookUrl)[1]
        // Only chapter 1's text is cached, so every hit for "剑" must come from chapter 1.
        BookHelpShared.saveText(book, chapter, WebBook.getContent(source, book, chapter))
        val model = SearchContentScreenModel(book, "剑", null)
        val state = model.state.first { !it.searching }
        assertTrue(state.results.isNotEmpty() && state.results.all { it.chapterIndex == 1 }, "${state.results}")
        // The first hit's count within its chapter starts at 0.
        assertEquals(0, state.results[0].resultCountWithinChapter)
        model.onCleared()
    }
}
