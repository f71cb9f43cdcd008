/*
 * Runs main-window jobs against a fresh database and a started BookSite for each test: bookshelf
 * import, groups and table-of-contents refresh, shelf cover sizing, home sections, discovery, the
 * My page and book groups. setUp sets legado.home, installs providers, registers the database and
 * inserts the single source the site serves. Each test therefore starts with that source and an
 * empty shelf; tearDown stops the site and deletes the directory. Suspending tests run under a
 * 20-second timeout, while the scene tests render Compose content directly and read measured sizes
 * or route changes.
 */
package io.legado.app.ui.main

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.layout.onSizeChanged
import io.legado.app.data.AppDatabase
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookGroup
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.HomeSection
import io.legado.app.data.entities.PinnedExplore
import io.legado.app.help.HomeTabHelpShared
import io.legado.app.help.PinnedExploreHelp
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.help.config.installBaseProviders
import io.legado.app.ui.book.group.deleteGroup
import io.legado.app.ui.book.group.saveGroup
import io.legado.app.ui.bookshelf.BookshelfAddViewModelShared
import io.legado.app.ui.bookshelf.BookshelfViewModel
import io.legado.app.ui.bookshelf.SharedBookCover
import io.legado.app.ui.bookshelf.ShelfBooksContent
import io.legado.app.ui.bookshelf.ShelfScrollState
import io.legado.app.ui.bookshelf.rememberBookshelfLayoutSpec
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.main.explore.ExploreScreenModel
import io.legado.app.ui.main.explore.ExploreUiEvent
import io.legado.app.ui.main.home.HomeScreenModel
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.PlatformCapabilityProviders
import io.legado.app.ui.root.ScreenModelStore
import io.legado.app.ui.root.desktop.DesktopPlatformCapabilities
import io.legado.app.ui.route.MyConfigRoute
import io.legado.app.utils.KS_JSON
import io.legado.stubs.booksite.BookSite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The main window's jobs through their screen models and the database; the sources are the stub book site's. */
class MainWindowTest {
    /**
     * Assigned anew in setUp before each test.
     */
    private lateinit var dir: File
    private lateinit var db: AppDatabase
    private val site = BookSite()
    private lateinit var source: BookSource

    @BeforeTest
    fun setUp() {
        dir = Files.createTempDirectory("legado-main").toFile()
        System.setProperty("legado.home", dir.path)
        installBaseProviders()
        db = AppDatabase.create(File(dir, "legado.db"))
        AppDbProviders.register(db)
        // Port 0 lets the site bind any free port; the source JSON is fetched from the returned
        // address.
        val address = site.start(0)
        source = OkHttpClient().newCall(Request.Builder().url("$address/booksource.json").build()).execute()
            .use { KS_JSON.decodeFromString<List<BookSource>>(it.body!!.string()).single() }
        runBlocking { db.bookSourceDao.insert(source) }
    }

    @AfterTest
    fun tearDown() {
        site.stop()
        dir.deleteRecursively()
    }

    private fun <T> run(block: suspend CoroutineScope.() -> T) = runBlocking { withTimeout(20_000) { block() } }

    @Test
    fun bookshelfImportsGroupsAndUpdatesContents() = run {
        // The second entry has no author field, and await is expected to report 2, so both entries
        // were added.
        val added = BookshelfAddViewModelShared.importBookshelf("""[{"name":"长街旧事","author":""},{"name":"青灯剑影"}]""", 0).await()
        assertEquals(2, added)
        val book = db.bookDao.getBook("$address/book/2")!!
        db.bookGroupDao.insert(BookGroup(4, "Read"))
        db.bookDao.update(book.copy(group = 4))
        val vm = BookshelfViewModel()
        // Selecting both groups makes booksCache hold lists for ROOT and for group 4; each list is
        // awaited under its own key.
        vm.selectGroup(BookshelfViewModel.ROOT)
        vm.selectGroup(4)
        assertEquals(listOf("青灯剑影"), vm.booksCache.first { it[BookshelfViewModel.ROOT]?.size == 1 }[BookshelfViewModel.ROOT]!!.map { it.name })
        val inGroup = vm.booksCache.first { it[4L]?.size == 1 }[4L]!!
        vm.upToc(inGroup)
        // Polls until the refreshed table of contents has been written. The stored count must then
        // equal the number of chapter rows.
        while (db.bookDao.getBook(book.bookUrl)!!.totalChapterNum == 0) delay(50)
        assertEquals(db.bookChapterDao.getChapterList(book.bookUrl).size, db.bookDao.getBook(book.bookUrl)!!.totalChapterNum)
        assertTrue(db.bookDao.getBook(book.bookUrl)!!.totalChapterNum > 0)
        vm.onCleared()
    }

    @Test
    fun shelfCoversTakeTheStoredHeightInGridAndList() {
        PreferenceProviders.get().putInt("bookshelfCoverHeight", 200)
        // The same stored cover height, 200, is checked for both layout values.
        for (layout in listOf(1, 0)) {
            PreferenceProviders.get().putInt("bookshelfLayout", layout)
            var height = 0
            ImageComposeScene(800, 600) {
                AppTheme {
                    // The cover lambda adds onSizeChanged to SharedBookCover's modifier, so height
                    // receives the cover's measured height, in the scene's pixels, during
                    // render().
                    ShelfBooksContent(listOf(Book(bookUrl = "u", name = "n")), rememberBookshelfLayoutSpec(null), ShelfScrollState(), false, {}, 0,
                        emptySet(), emptySet(), { _, _ -> }, { _, _ -> }, false, false, { b, m, v, t -> SharedBookCover(b, m.onSizeChanged { height = it.height }, v, t) },
                        { _, _, _, _ -> }, {}, {}, "")
                }
            }.apply { render(); close() }
            assertEquals(200, height, "layout $layout")
        }
    }

    /**
     * A getter, because source is only assigned in setUp.
     */
    private val address get() = source.bookSourceUrl

    @Test
    fun homeSectionShowsItsExploreBooks() = run {
        assertTrue(HomeTabHelpShared.addTab("Novels"))
        val section = HomeSection(title = "City", sourceUrl = address, sourceName = source.bookSourceName, exploreUrl = "/explore/都市?page={{page}}")
        HomeTabHelpShared.addSection("Novels", section)
        val model = HomeScreenModel()
        assertEquals(listOf(section), model.tabs.value.single().sections)
        model.load(section)
        // sections is keyed by section id; the entry is awaited until loading is false before its
        // books are read.
        val books = model.sections.first { it[section.id]?.loading == false }[section.id]!!.books
        assertEquals(listOf("长街旧事", "南方有雪"), books.map { it.name })
        // After the rename, the section is addressed through the new tab name, and removing it
        // must leave that tab with no sections.
        assertTrue(HomeTabHelpShared.renameTab("Novels", "Books"))
        HomeTabHelpShared.removeSection("Books", section.id)
        assertEquals(emptyList(), HomeTabHelpShared.getSections("Books"))
        model.onCleared()
    }

    @Test
    fun discoveryListsKindsFiltersAndPins() = run {
        val model = ExploreScreenModel()
        val part = model.state.first { it.sources.isNotEmpty() }.sources.single()
        // Expanding the source loads its kinds, which the next line awaits as a non-null list.
        model.dispatch(ExploreUiEvent.ToggleExpand(part))
        assertEquals(listOf("玄幻", "都市", "科幻"), model.state.first { it.kinds != null }.kinds!!.map { it.title })
        model.dispatch(ExploreUiEvent.SetSearch("nothing like it"))
        // A search that matches nothing must empty the list. The search is cleared before the
        // group is set, so only the group decides the next state.
        model.state.first { it.sources.isEmpty() }
        model.dispatch(ExploreUiEvent.SetSearch(""))
        model.dispatch(ExploreUiEvent.SetGroup("示例"))
        assertEquals(listOf("示例"), model.state.first { it.sources.size == 1 && it.group == "示例" }.groups)
        val pin = PinnedExplore(address, source.bookSourceName, "都市", "/explore/都市?page={{page}}")
        // Added through the helper rather than the model, so the model's state is expected to pick
        // the pin up from stored data.
        PinnedExploreHelp.add(pin)
        model.state.first { it.pins == listOf(pin) }
        model.dispatch(ExploreUiEvent.RemovePinned(pin))
        model.state.first { it.pins.isEmpty() }
        model.onCleared()
    }

    @Test
    fun myPageOpensEntriesAndSwitchesTheWebService() = run {
        PreferenceProviders.get().putInt("webPort", ServerSocket(0).use { it.localPort })
        val caps = DesktopPlatformCapabilities()
        PlatformCapabilityProviders.register(caps)
        val navigator = AppNavigator(listOf(AppRoute.MyConfig))
        val entry = navigator.backStack.value.single()
        val scene = ImageComposeScene(400, 1000) { AppTheme { MyConfigRoute(entry, navigator, ScreenModelStore()) } }
        // Renders before pressing so the layout is current, and again after releasing so the
        // click's effects are composed.
        fun tap(y: Float, x: Float = 100f) {
            scene.render()
            scene.sendPointerEvent(PointerEventType.Press, Offset(x, y))
            scene.sendPointerEvent(PointerEventType.Release, Offset(x, y))
            scene.render()
        }
        // A tap at y = 56 + 112 + 28 = 196, x = 100, is expected to push the book-source manage
        // route.
        tap(56f + 56f * 2 + 28f)
        assertEquals(AppRoute.BookSourceManage, navigator.backStack.value.last().route)
        // A tap at y = 84, x = 370, is expected to switch the web service on, which publishes an
        // http address on the port stored above.
        tap(56f + 28f, 370f)
        assertTrue(caps.webServiceAddress.value.startsWith("http"), caps.webServiceAddress.value)
        caps.setWebService(false)
        scene.close()
    }

    @Test
    fun groupsAreAddedAndDeletedOffTheirBooks() = run {
        // saveGroup is expected to assign ids in order, 1 for A and 2 for B, as the next line
        // asserts.
        val a = BookGroup(groupName = "A").also { saveGroup(it, true) }
        val b = BookGroup(groupName = "B").also { saveGroup(it, true) }
        assertEquals(listOf(1L, 2L), db.bookGroupDao.all().map { it.groupId })
        // Group 3 combines the ids of A and B. Deleting A is expected to leave 2 on the book,
        // which is B's id alone.
        db.bookDao.insert(Book(bookUrl = "u", name = "n", group = 3))
        deleteGroup(a)
        assertEquals(2L, db.bookDao.getBook("u")!!.group)
        assertEquals(listOf(b), db.bookGroupDao.all())
    }
}
