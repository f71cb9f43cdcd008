/*
 * Drives book-source features against a local BookSite server and a fresh database in a temporary
 * home: import from a picked file, a debug run, the manage screen's search and bulk edits, source
 * variables read by scripts, the edit screen's save and the validity check. Construction starts
 * the site, downloads its booksource.json and registers the database, so each test body starts
 * with that JSON and an empty source table. tearDown stops the site and deletes the directory.
 */
package io.legado.app.ui.book.source

import androidx.compose.runtime.mutableStateOf
import io.legado.app.data.AppDatabase
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.BookSource
import io.legado.app.help.FileCacheProviders
import io.legado.app.help.config.installBaseProviders
import io.legado.app.model.analyzeRule.AnalyzeRule
import io.legado.app.model.CheckSourceShared
import io.legado.app.ui.association.ImportBookSourceViewModelShared
import io.legado.app.ui.book.source.debug.BookSourceDebugModel
import io.legado.app.ui.book.source.edit.BookSourceEditModel
import io.legado.app.ui.book.source.manage.BookSourceScreenModel
import io.legado.app.ui.book.source.manage.BookSourceUiEvent
import io.legado.app.ui.root.PlatformFiles
import io.legado.app.ui.root.PlatformServices
import io.legado.app.ui.route.ImportBookSourceLauncher
import io.legado.app.ui.route.SourceFilterMapper
import io.legado.app.utils.KS_JSON
import io.legado.stubs.booksite.BookSite
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Book source jobs through their screen models, the database and the stub book site. */
class BookSourceJobsTest {
    private val dir = Files.createTempDirectory("legado-sources").toFile()
    private val site = BookSite()
    private val address = site.start(0)
    /**
     * The site was started on port 0 just above, so address carries the port it actually bound.
     * The JSON is read once at construction and reused by stubSource and the import test.
     */
    private val json = OkHttpClient().newCall(Request.Builder().url("$address/booksource.json").build()).execute().use { it.body!!.string() }
    private val db: AppDatabase
    private val dao get() = AppDbProviders.get().bookSourceDao

    init {
        // Set before installBaseProviders and before the database is created, so whatever they
        // resolve from legado.home lands in the directory that tearDown deletes.
        System.setProperty("legado.home", dir.path)
        installBaseProviders()
        db = AppDatabase.create(File(dir, "legado.db"))
        AppDbProviders.register(db)
    }

    @AfterTest
    fun tearDown() {
        site.stop()
        dir.deleteRecursively()
    }

    /**
     * A flow first { } or polling loop whose condition never holds ends with a timeout after 30
     * seconds instead of hanging the run.
     */
    private fun <T> run(block: suspend CoroutineScope.() -> T) = runBlocking { withTimeout(30_000) { block() } }

    /**
     * single() fails the test unless the site serves exactly one source. The decoded object is
     * inserted and returned, so callers keep its values as they were at insertion.
     */
    private suspend fun stubSource() = KS_JSON.decodeFromString<List<BookSource>>(json).single().also { dao.insert(it) }

    @Test
    fun importSourceFileFromTheManager() = run {
        val file = File(dir, "sources.json").apply { writeText(json) }
        // A dynamic proxy: pickFile answers with the written file's path and every other
        // PlatformFiles method returns null.
        val files = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PlatformFiles::class.java)) { _, m, _ ->
            if (m.name == "pickFile") file.path else null
        } as PlatformFiles
        // Only files is used on this path; reading window or browser throws.
        val services = object : PlatformServices {
            override val files = files
            override val window get() = error("no window")
            override val browser get() = error("no browser")
            override suspend fun pickTextFile() = null
        }
        val vm = mutableStateOf<ImportBookSourceViewModelShared?>(null)
        ImportBookSourceLauncher(this, services, vm).run()
        // The launcher fills vm with the import view model, and successState's first value is
        // expected to be 1, the number of sources parsed from the file.
        assertEquals(1, vm.value!!.successState.first())
        val done = CompletableDeferred<Int>()
        // The callback's count completes the deferred, so the test waits for the import to finish
        // before reading the table.
        vm.value!!.importSelect(vm.value!!.defaultChecked) { done.complete(it) }
        assertEquals(1, done.await())
        assertEquals("本机书站", dao.getBookSource(address)!!.bookSourceName)
    }

    @Test
    fun debugRunLogsEveryStep() = run {
        stubSource()
        val model = BookSourceDebugModel(address)
        model.start("林晚舟")
        // Waits for loading to end, then joins the log lines so each marker is searched in one
        // string, with the whole log shown on failure.
        val logs = model.state.first { !it.loading }.logs.joinToString("\n")
        listOf("search found 2 books", "青灯剑影 / 林晚舟", "4 chapters", "山雨下了整夜", "reviews per paragraph", "debug finished").forEach {
            assertTrue(it in logs, logs)
        }
        assertTrue("class=\"book\"" in model.pages["search"]!!)
        model.onCleared()
    }

    @Test
    fun manageSearchEnableDelete() = run {
        val source = stubSource()
        dao.insert(BookSource("http://off.example", "Off", enabled = false))
        val model = BookSourceScreenModel(SourceFilterMapper("Enabled", "Disabled", "Needs login", "No group", "Explore on", "Explore off"))
        model.state.first { it.sources.size == 2 }
        // The search text equals the second label given to SourceFilterMapper; only the disabled
        // source is expected to remain.
        model.dispatch(BookSourceUiEvent.Search("Disabled"))
        assertEquals(listOf("Off"), model.state.first { it.sources.size == 1 }.sources.map { it.bookSourceName })
        // The group: prefix matches by group, leaving the site's source, still enabled here.
        model.dispatch(BookSourceUiEvent.Search("group:示例"))
        assertEquals(address, model.state.first { it.sources.singleOrNull()?.enabled == true }.sources.single().bookSourceUrl)
        model.dispatch(BookSourceUiEvent.Enable(listOf(address), false))
        model.state.first { it.sources.singleOrNull()?.enabled == false }
        assertEquals(false, dao.getBookSource(address)!!.enabled)
        model.dispatch(BookSourceUiEvent.ToTop(listOf("http://off.example"), true))
        // source.customOrder is the value captured at insertion, so the loop ends once the other
        // source has moved ahead of it; only run's 30-second timeout bounds it.
        while (dao.getBookSource("http://off.example")!!.customOrder >= source.customOrder) delay(20)
        model.dispatch(BookSourceUiEvent.Delete(listOf(source.bookSourceUrl)))
        model.state.first { it.sources.isEmpty() }
        assertNull(dao.getBookSource(address))
        model.onCleared()
    }

    @Test
    fun sourceVariableReachesScripts() {
        val source = BookSource("http://var.example", "Var")
        // The script's source.getVariable() is expected to read the cache entry under this key,
        // and setVariable to overwrite it.
        val key = sourceVariableKey(source.key)
        FileCacheProviders.get().put(key, "token=1", true)
        val rule = AnalyzeRule(source = source).setContent(null)
        assertEquals("token=1", rule.getString("@js:source.getVariable()"))
        rule.getString("@js:source.setVariable('token=2')")
        assertEquals("token=2", FileCacheProviders.get().getAsString(key, true))
    }

    @Test
    fun editSaves() = run {
        // A null argument starts an empty source; set takes property paths, nested ones included,
        // and string values, so "false" must become the Boolean enabled.
        val model = BookSourceEditModel(null)
        model.set("bookSourceUrl", "http://new.example")
        model.set("bookSourceName", "New")
        model.set("enabled", "false")
        model.set("ruleSearch.bookList", "class.book")
        val saved = CompletableDeferred<BookSource>()
        model.save { saved.complete(it) }
        saved.await()
        val s = dao.getBookSource("http://new.example")!!
        assertEquals("class.book", s.ruleSearch!!.bookList)
        assertEquals(false, s.enabled)
        model.onCleared()
    }

    @Test
    fun checkMarksBrokenSourceInvalid() = run {
        val good = stubSource()
        // The URL fragment gives the copy its own key. A search path the site does not serve and
        // no explore URL leave it nothing that can succeed.
        dao.insert(good.copy(bookSourceUrl = "$address#broken", searchUrl = "/missing?key={{key}}", exploreUrl = null))
        // The good source must keep its group unchanged while only the broken one gains
        // INVALID_GROUP.
        assertEquals(1, CheckSourceShared.check(listOf(good.bookSourceUrl, "$address#broken")))
        assertTrue(CheckSourceShared.INVALID_GROUP in dao.getBookSource("$address#broken")!!.bookSourceGroup!!)
        assertEquals("示例", dao.getBookSource(address)!!.bookSourceGroup)
    }
}
