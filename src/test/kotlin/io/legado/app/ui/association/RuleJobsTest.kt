/*
 * Exercises the rule screens' view models against an empty database that each test builds in its
 * own temporary home directory. setUp sets the home property, installs the base providers, then
 * creates and registers the database, so every model created later in a test and every appDb read
 * share that one store. Each test body goes through run, which blocks and cancels after ten
 * seconds, and tearDown deletes the whole directory. importAll runs an import view model through
 * loading, waiting and selection, and hands back the count its callback reports.
 */
package io.legado.app.ui.association

import io.legado.app.data.AppDatabase
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.KeyboardAssist
import io.legado.app.data.entities.SourceFilterRule
import io.legado.app.help.config.installBaseProviders
import io.legado.app.ui.book.filter.SourceFilterRuleViewModel
import io.legado.app.ui.book.toc.rule.TxtTocRuleViewModel
import io.legado.app.ui.dict.rule.DictRuleEditViewModelShared
import io.legado.app.ui.dict.rule.DictRuleUiEvent
import io.legado.app.ui.dict.rule.DictRuleViewModel
import io.legado.app.ui.replace.FieldState
import io.legado.app.ui.replace.ReplaceRuleListViewModel
import io.legado.app.ui.replace.edit.ReplaceEditViewModelShared
import io.legado.app.ui.root.saveSourceFilterRule
import io.legado.stubs.booksite.BookSite
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class RuleJobsTest {
    /**
     * Temporary home for one test, created in setUp and deleted in tearDown.
     */
    private lateinit var dir: File
    private lateinit var db: AppDatabase
    /**
     * Resolved through the registry on each access, so it always gives the database that setUp
     * registered last.
     */
    private val appDb get() = AppDbProviders.get()

    @BeforeTest
    fun setUp() {
        dir = Files.createTempDirectory("legado-rules").toFile()
        System.setProperty("legado.home", dir.path)
        installBaseProviders()
        // The database file lives inside the temporary directory, so tearDown's recursive delete
        // removes it along with everything else.
        db = AppDatabase.create(File(dir, "legado.db"))
        AppDbProviders.register(db)
    }

    @AfterTest
    fun tearDown() {
        dir.deleteRecursively()
    }

    /**
     * Blocks the test thread and cancels the body after 10 000 ms, so a flow that never emits the
     * awaited value fails the test instead of hanging it.
     */
    private fun <T> run(block: suspend CoroutineScope.() -> T) = runBlocking { withTimeout(10_000) { block() } }

    /**
     * importSource starts the load, and the first emission of successState marks it as done.
     * importSelect then takes the items checked by default, and the CompletableDeferred turns its
     * callback into this function's return value.
     */
    private suspend fun importAll(vm: ImportViewModelShared<*>, src: String): Int {
        vm.importSource(src)
        vm.successState.first()
        val done = CompletableDeferred<Int>()
        vm.importSelect(vm.defaultChecked) { done.complete(it) }
        return done.await()
    }

    @Test
    fun replaceRuleEditThenList() = run {
        val edit = ReplaceEditViewModelShared(null)
        // Skips any null state and waits for the rule the editor starts from.
        val rule = edit.state.first { it != null }!!
        var saved = false
        // "(" is not a valid regex, so this save must never call back; saved stays false, and the
        // assertion below checks that.
        edit.save(rule.copy(name = "bad", pattern = "(")) { saved = true }
        val ok = CompletableDeferred<Unit>()
        edit.save(rule.copy(name = "dots", pattern = "\\.{3}", replacement = "…")) { ok.complete(Unit) }
        ok.await()
        // Checked only after the valid save has completed, so the invalid save had at least as
        // long to call back.
        assertTrue(!saved)
        val list = ReplaceRuleListViewModel()
        // Waits until exactly one rule is listed, which shows the invalid rule was never stored.
        val shown = list.rules.first { it.size == 1 }.single()
        assertEquals("dots", shown.name)
        // The group is added while the rule is selected; the group list must then be exactly
        // ["Clean"].
        list.toggleSelect(shown, true)
        list.addGroup("Clean")
        list.groups.first { it == listOf("Clean") }
        list.enable(shown, false)
        list.rules.first { it.single().isEnabled.not() }
        list.onCleared()
        edit.onCleared()
    }

    @Test
    fun txtTocRulesDefaultsAndOrder() = run {
        // A throwaway model imports the defaults and is cleared. The fresh model below can then
        // see them only from the database, which shows the import persisted.
        TxtTocRuleViewModel().apply { importDefault().join(); onCleared() }
        val vm = TxtTocRuleViewModel()
        val rules = vm.state.first { it.tocRules.size >= 5 }.tocRules
        // MULTILINE lets ^ and $ match at line breaks, so the first default rule must recognise a
        // plain chapter heading line.
        assertTrue(Regex(rules.first().rule, RegexOption.MULTILINE).containsMatchIn("Chapter 12 The Storm"))
        // The move changes only the in-memory order until persistOrder runs. Once its job is
        // joined, the DAO's first rule must be the one that was at index 1.
        vm.move(0, 1)
        vm.persistOrder().join()
        assertEquals(rules[1].id, appDb.txtTocRuleDao.all().first().id)
        vm.onCleared()
    }

    @Test
    fun dictRulesDefaultsAndRename() = run {
        val vm = DictRuleViewModel()
        vm.dispatch(DictRuleUiEvent.ImportDefault)
        val first = vm.state.first { it.dictRules.isNotEmpty() }.dictRules.first()
        // The edit model runs in its own IO scope and writes straight to storage, so the list
        // model sees the rename only through its state flow.
        val edit = DictRuleEditViewModelShared(CoroutineScope(Dispatchers.IO), { "" }, {})
        edit.dictRule = first
        val done = CompletableDeferred<Unit>()
        edit.save(first.copy(name = "Renamed")) { done.complete(Unit) }
        done.await()
        val names = vm.state.first { s -> s.dictRules.any { it.name == "Renamed" } }.dictRules.map { it.name }
        // The rename replaces the rule instead of adding a copy, so the old name must be gone once
        // "Renamed" appears.
        assertTrue(first.name !in names)
        vm.onCleared()
    }

    @Test
    fun sourceFilterRulesSearchAndDelete() = run {
        // Both rules are stored before the model exists, so its first state already holds two
        // rules.
        saveSourceFilterRule(SourceFilterRule(name = "ads", pattern = "广告"), true)
        saveSourceFilterRule(SourceFilterRule(name = "sequel", pattern = "续集"), true)
        val vm = SourceFilterRuleViewModel()
        vm.searchKey.value = "seq"
        // The filter matches on the search key too, so a state left over from before "seq" was
        // applied cannot satisfy the predicate.
        assertEquals("sequel", vm.state.first { it.rules.size == 1 && it.searchKey == "seq" }.rules.single().name)
        // The returned job is joined so that the DAO count below is read after the deletion.
        vm.deleteAll().join()
        assertEquals(0, appDb.sourceFilterRuleDao.all().size)
        vm.onCleared()
    }

    @Test
    fun ruleSubscriptionsPersist() = run {
        val vm = RuleSubViewModel()
        vm.save(RuleSub(id = 1, name = "Shared", url = "https://example.org/rules.json", kind = "replaceRule")).join()
        // Read through a second, new model, so the subscription must come back from storage and
        // not from the first model's memory.
        assertEquals("Shared", RuleSubViewModel().subs.value.single().name)
    }

    @Test
    fun importFromFileAndUrl() = run {
        val file = File(dir, "rules.json")
        // The raw string keeps "\\s+" as two backslashes, which JSON decodes to the regex \s+.
        file.writeText("""[{"id":7,"name":"spaces","pattern":"\\s+","replacement":" "}]""")
        val scope = CoroutineScope(Dispatchers.IO)
        assertEquals("replaceRule", detectImportKind(file.readText()))
        // The group is set before the import runs, so the imported rule with id 7 must be stored
        // under "Imported".
        val replace = ImportReplaceRuleViewModelShared(scope).apply { setGroup("Imported", false) }
        assertEquals(1, importAll(replace, file.toURI().toString()))
        assertEquals("Imported", appDb.replaceRuleDao.findById(7)?.group)
        // The template matches the stored rule except for the replacement. Formatting it with " "
        // gives an identical entry, reported as EXISTING, and formatting it with "_" gives an
        // entry that differs only in the replacement, reported as UPDATE.
        val rule = """{"id":7,"name":"spaces","group":"Imported","pattern":"\\s+","replacement":"%s"}"""
        val again = ImportReplaceRuleViewModelShared(scope).apply { import("[${rule.format(" ")},${rule.format("_")}]") }
        again.successState.first()
        assertEquals(listOf(ImportItemState.EXISTING, ImportItemState.UPDATE), listOf(again.itemState(0), again.itemState(1)))
        val site = BookSite()
        // The stub site starts on port 0, meaning any free port, and start returns its base
        // address. The finally block stops it even when an assertion fails.
        val url = site.start(0) + "/booksource.json"
        try {
            val sources = ImportBookSourceViewModelShared(scope)
            assertEquals(1, importAll(sources, url))
            assertEquals(ImportItemState.NEW, sources.itemState(0))
            // The same URL imported again after the first import was stored must now report
            // EXISTING.
            val again = ImportBookSourceViewModelShared(scope).apply { importSource(url) }
            again.successState.first()
            assertEquals(ImportItemState.EXISTING, again.itemState(0))
        } finally {
            site.stop()
        }
    }

    @Test
    fun keyboardAssistsInsertInOrder() = run {
        // Inserted out of order (serial 2 before serial 1); flowAll must still list them by
        // serialNo, "a" then "b".
        appDb.keyboardAssistsDao.insert(KeyboardAssist(key = "b", value = "@css:", serialNo = 2), KeyboardAssist(key = "a", value = "{{", serialNo = 1))
        val keys = appDb.keyboardAssistsDao.flowAll.first()
        assertEquals(listOf("a", "b"), keys.map { it.key })
        val field = FieldState().apply { reset("x") }
        // After reset("x"), each insert lands at the cursor, which the result shows is at the end:
        // "x" + "{{" + "@css:". undo reverts only the last insertion, and redo restores it.
        keys.forEach { field.insertAtCursor(it.value) }
        assertEquals("x{{@css:", field.text)
        field.undo()
        assertEquals("x{{", field.text)
        field.redo()
        assertEquals("x{{@css:", field.text)
    }
}
