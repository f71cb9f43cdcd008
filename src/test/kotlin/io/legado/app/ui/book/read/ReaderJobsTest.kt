package io.legado.app.ui.book.read

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.window.WindowState
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.TxtTocRule
import io.legado.app.help.config.ReadBookConfigProviders
import io.legado.app.model.ReadBookShared
import io.legado.app.model.fileBook.FileBook
import io.legado.app.model.webBook.WebBook
import io.legado.app.ui.book.read.page.entities.PageDirectionShared
import io.legado.app.ui.book.read.page.entities.TextChapterShared
import io.legado.app.ui.book.read.page.provider.registerDesktopTextMeasurer
import io.legado.app.ui.book.read.page.turnPage
import io.legado.app.ui.compose.platform.VolumeKeyPageTurnHandler
import io.legado.app.ui.compose.platform.dispatchAppKeyEvent
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.config.TestHome
import io.legado.app.ui.root.PlatformCapabilityProviders
import io.legado.app.ui.root.PlatformServiceProviders
import io.legado.app.ui.root.desktop.DesktopPlatformCapabilities
import io.legado.app.ui.root.desktop.DesktopPlatformServices
import io.legado.app.ui.book.read.config.ReadStyleScreen
import io.legado.app.ui.route.ReadStyleActionsImpl
import io.legado.app.ui.route.ReadStyleControllerImpl
import io.legado.app.ui.route.ReadStyleDialogHost
import io.legado.app.ui.route.buildReaderLayoutConfig
import io.legado.app.utils.KS_JSON
import io.legado.stubs.booksite.BookSite
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ReaderJobsTest {
    /**
     * The desktop text measurer is registered before the layout config is pushed to the view
     * model.
     */
    private fun model() = ReaderScreenModel({ null }, { ReadBookShared() }, { _, _, _ -> }).also {
        registerDesktopTextMeasurer()
        it.viewModel.updateLayoutConfig(layout())
    }

    /**
     * 600x800 pixels at density 1 makes dp and pixels equal; the style-editor tests draw their own
     * scenes at other sizes.
     */
    private fun layout() = buildReaderLayoutConfig(IntSize(600, 800), Density(1f), ReadBookConfigProviders.get(), 0)

    /**
     * first() suspends until an emission matches. The !! only narrows the type, because the
     * predicate already rules out null.
     */
    private suspend fun ReaderScreenModel.laidOut(index: Int): TextChapterShared =
        withTimeout(20_000) { readBook.curTextChapter.first { it != null && it.chapterIndex == index && !it.pages[0].isMsgPage }!! }

    private suspend fun localBook(home: TestHome): ReaderScreenModel {
        // The rule matches lines made of optional whitespace, 第, digits and 章. The three-chapter
        // assertion depends on this rule splitting the file.
        home.db.txtTocRuleDao.insert(TxtTocRule(name = "章", rule = "^\\s*第[0-9]+章.*$"))
        val para = "春风又绿江南岸，明月何时照我还。".repeat(6)
        // Each chapter is a heading plus 20 indented paragraphs of a 16-character line repeated 6
        // times, 96 characters each, enough to span several pages.
        val text = (1..3).joinToString("\n") { n -> "第${n}章 标题$n\n" + List(20) { "　　$para" }.joinToString("\n") }
        val book = FileBook.importFile(File(home.dir, "书.txt").apply { writeText(text) }.path)
        return model().apply { initBook(book).join() }
    }

    @Test
    fun localTxtOpensLaysOutAndTurnsPages() = TestHome().use { home ->
        runBlocking {
            val model = localBook(home)
            val vm = model.viewModel
            val first = model.laidOut(0)
            assertEquals(3, model.readBook.chapterSize)
            assertTrue(first.pages.size > 1)
            // turnPage returns true when a page was turned.
            assertTrue(turnPage(vm, PageDirectionShared.NEXT))
            assertEquals(1, vm.durPageIndex)
            assertEquals(first.pages[1], vm.pageWindow.cur)
            // The next chapter must be laid out before turning past the last page of this one.
            withTimeout(20_000) { model.readBook.nextTextChapter.first { it != null } }
            // Starting from page index 1, pages.size - 1 turns go one page past the end. With 5
            // pages that is indexes 2, 3 and 4, then page 0 of chapter 2.
            repeat(first.pages.size - 1) { turnPage(vm, PageDirectionShared.NEXT) }
            assertEquals(1, vm.durChapterIndex.value)
            assertEquals(0, vm.durPageIndex)
            assertEquals("第2章 标题2", vm.pageWindow.cur?.title)
            // Reading progress reaches the database asynchronously, so the row is polled.
            withTimeout(10_000) { while (home.db.bookDao.getBook(model.currentBook!!.bookUrl)?.durChapterIndex != 1) delay(20) }
            model.onCleared()
        }
    }

    @OptIn(InternalComposeUiApi::class)
    @Test
    fun volumeDownTurnsToTheNextPage() {
        val turns = mutableListOf<Boolean>()
        // A down and up key pair must record exactly one value, true.
        val scene = ImageComposeScene(100, 100) { VolumeKeyPageTurnHandler({ true }) { turns += it } }
        // The first render composes the handler before any key event is dispatched.
        scene.render()
        KeyEventType.run { listOf(KeyDown, KeyUp) }.forEach { dispatchAppKeyEvent(KeyEvent(Key.VolumeDown, it)) }
        assertEquals(listOf(true), turns)
        scene.close()
    }

    @Test
    fun webChapterLaysOut() = TestHome().use { home ->
        val site = BookSite()
        val address = site.start(0)
        try {
            runBlocking {
                val source = OkHttpClient().newCall(Request.Builder().url("$address/booksource.json").build()).execute()
                    .use { KS_JSON.decodeFromString<List<BookSource>>(it.body!!.string()).single() }
                home.db.bookSourceDao.insert(source)
                val book = WebBook.getBookInfo(source, WebBook.searchBook(source, "林晚舟").first().toBook())
                val model = model().apply { initBook(book).join() }
                val chapter = model.laidOut(0)
                assertEquals(4, model.readBook.chapterSize)
                // The page text is passed as the failure message.
                assertTrue(chapter.pages[0].text.contains("山雨下了整夜"), chapter.pages[0].text)
                model.onCleared()
            }
        } finally {
            site.stop()
        }
    }

    @Test
    fun styleChangeRelaysOut() = TestHome().use { home ->
        runBlocking {
            val model = localBook(home)
            val before = model.laidOut(0)
            // The text size is raised on the shared config object, and updateLayoutConfig then
            // pushes a layout rebuilt from it.
            ReadBookConfigProviders.get().textSize += 10
            model.viewModel.updateLayoutConfig(layout())
            // The identity check waits for a new chapter object, not just any emission.
            val after = withTimeout(20_000) { model.readBook.curTextChapter.first { it !== before && it != null && !it.pages[0].isMsgPage }!! }
            assertTrue(after.pages.size > before.pages.size)
            // No line may extend below 800, the view height.
            assertFalse(after.pages.any { p -> p.lines.any { it.lineBottom > 800 } })
            model.onCleared()
        }
    }

    /**
     * Flattens the tree depth-first, with each parent before its children.
     */
    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
    /**
     * Matches a node whose text equals s exactly, or whose content descriptions include s.
     */
    private fun SemanticsNode.says(s: String) = config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == s } ||
        s in config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    @Test
    fun styleEditorDeletesItsOwnStyleAndKeepsATypedColour() = TestHome().use {
        PlatformServiceProviders.register(DesktopPlatformServices(WindowState()))
        PlatformCapabilityProviders.register(DesktopPlatformCapabilities())
        val config = ReadBookConfigProviders.get()
        // Style 0 gets text size 30 while style 1 is selected. After Add and Delete the five named
        // styles must remain, and a node reading 30 must show.
        config.configList[0].textSize = 30
        config.styleSelect = 1
        val scene = ImageComposeScene(800, 1200) { AppTheme { ReadStyleDialogHost {} } }
        // Renders three times before collecting nodes from every semantics owner.
        fun nodes(): List<SemanticsNode> = repeat(3) { scene.render() }.let { scene.semanticsOwners.flatMap { it.rootSemanticsNode.all() } }
        // Invokes the OnClick action of the first node that says s, and fails if there is none.
        fun click(s: String) = nodes().first { it.says(s) }.config[SemanticsActions.OnClick].action!!()
        click("Add")
        click("Delete")
        assertEquals(listOf("White", "Sepia", "Green", "Grey", "Dark"), config.configList.map { it.name })
        assertTrue(nodes().any { it.says("30") })
        click("Add")
        // Takes the second editable field. Every call re-renders and re-reads the tree, so each
        // character goes into the field as it currently stands.
        fun colourField() = nodes().filter { SemanticsProperties.EditableText in it.config }[1].config
        // The field is cleared, then the colour is typed one character at a time.
        colourField()[SemanticsActions.SetText].action!!(AnnotatedString(""))
        "#FF8B0000".forEach { colourField()[SemanticsActions.InsertTextAtCursor].action!!(AnnotatedString("$it")) }
        // One more render lets the last inserted character reach the config before it is read.
        nodes()
        assertEquals("#FF8B0000", config.durConfig.textColor)
        scene.close()
    }

    @Test
    fun stylePanelChipsFollowAColourChangedInTheEditor() = TestHome().use {
        val config = ReadBookConfigProviders.get()
        val drawn = mutableListOf<Int>()
        val actions = ReadStyleActionsImpl(mutableStateOf(false), mutableStateOf(false), {}, {})
        // Records the background colour of each style chip as it is drawn.
        val scene = ImageComposeScene(800, 1200) { AppTheme { ReadStyleScreen(ReadStyleControllerImpl(config), actions) { c, _, _, _ -> drawn += c.curBgColor() } } }
        repeat(3) { scene.render() }
        config.configList[0].setCurBg(0, "#FF1E90FF")
        // Style 0's background is changed directly and the BG change is posted, and the chips are
        // expected to redraw with the new colour.
        ReadBookEvents.postConfig(ReadConfigChange.BG)
        runBlocking { repeat(5) { scene.render(); delay(20) } }
        // 0xFF1E90FF is a Long literal, and toInt() gives the signed ARGB Int the chips record.
        assertTrue(0xFF1E90FF.toInt() in drawn)
        scene.close()
    }
}
