/*
 * What the import dialogs show and save: the items read from a file, a URL or pasted text, each
 * compared with what the database holds (new, update or existing), and the import of the checked
 * ones. One shared model per kind (book sources, replace, TXT TOC, dictionary and source filter
 * rules); the Items adapters hand it to the dialogs.
 */
package io.legado.app.ui.association

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.Snapshot
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.DictRule
import io.legado.app.data.entities.ReplaceRule
import io.legado.app.data.entities.SourceFilterRule
import io.legado.app.data.entities.TxtTocRule
import io.legado.app.help.book.ContentProcessorProviders
import io.legado.app.help.config.AppConfigProviders
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.http.OkHttpClientProviders
import io.legado.app.help.http.newCallResponseBody
import io.legado.app.ui.readImportPayload
import io.legado.app.utils.KS_JSON
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * stateOf picks the state by comparing each item with its stored copy.
 */
enum class ImportItemState { NEW, UPDATE, EXISTING }

/**
 * An index-based view for the dialogs: each index is a position in the shared model's items.
 */
interface ImportItemsVm {
    /** One flag per item: new and updatable items start checked. */
    val defaultChecked: List<Boolean>
    fun itemText(index: Int): String
    fun itemState(index: Int): ImportItemState
    fun itemJson(index: Int): String
    fun updateItemFromJson(index: Int, json: String)
    /** Saves the checked items in the background, then hands their count to [onDone]. */
    fun importSelect(checked: List<Boolean>, onDone: (Int) -> Unit)
}

/**
 * Used only to show an item for editing. All parsing goes through KS_JSON.
 */
private val prettyJson = Json(KS_JSON) { prettyPrint = true }

/** The text behind [src]: a http(s) URL is fetched, a file: URI read, anything else is the text itself. */
suspend fun readImportText(src: String): String {
    val s = src.trim()
    if (s.startsWith("http://", true) || s.startsWith("https://", true)) {
        // use closes the response body after it is read as a string.
        return OkHttpClientProviders.get().okHttpClient.newCallResponseBody { url(s) }.use { it.string() }
    }
    return readImportPayload(s)
}

/** The objects of a JSON array, or the one object. */
fun importJsonObjects(text: String): List<JsonObject> = when (val e: JsonElement = Json.parseToJsonElement(text.trim())) {
    is JsonArray -> e.filterIsInstance<JsonObject>()
    is JsonObject -> listOf(e)
    else -> emptyList()
}

/** [group] added to the comma-separated groups of [old]. */
internal fun addToGroups(old: String?, group: String): String =
    (old.orEmpty().split(',', ';', '，').map { it.trim() } + group).filter { it.isNotEmpty() }.distinct().joinToString(",")

/**
 * importSource fills items, olds and states in parallel, with the same index meaning the same
 * item. Subclasses supply the stored-copy lookup, the title, the update test and the save.
 */
abstract class ImportViewModelShared<T : Any>(
    protected val scope: CoroutineScope,
    private val serializer: KSerializer<T>,
) : ImportItemsVm {
    // Both flows have replay 1, so each keeps only its latest value.
    private val _errorState = MutableSharedFlow<String>(replay = 1)
    private val _successState = MutableSharedFlow<Int>(replay = 1)
    /** Why reading failed; replayed, so a late collector still sees it. */
    val errorState: SharedFlow<String> = _errorState
    /** How many items were read (0: nothing of this kind in the text). */
    val successState: SharedFlow<Int> = _successState
    // items and states are snapshot lists that Compose observes. olds is a plain list that the UI
    // never reads.
    val items = mutableStateListOf<T>()
    private val states = mutableStateListOf<ImportItemState>()
    // The stored copy found for each item at import time, or null when there is none. Edits do not
    // refresh it.
    private val olds = ArrayList<T?>()

    // The key differs per kind: the URL for book sources, the id for replace, filter and TXT TOC
    // rules, the name for dictionary rules.
    protected abstract suspend fun findOld(item: T): T?
    protected abstract fun title(item: T): String
    // By default, any difference by equals counts as an update.
    protected open fun isUpdate(new: T, old: T): Boolean = new != old
    /** Writes the chosen items. */
    protected abstract suspend fun save(items: List<T>)

    fun importSource(text: String) {
        // Reading, parsing and database lookups all run on ioDispatcher.
        scope.launch(ioDispatcher) {
            try {
                // Array elements that are not objects are dropped. One object that fails to decode
                // sends the whole import to the error flow.
                val list = importJsonObjects(readImportText(text)).map { KS_JSON.decodeFromJsonElement(serializer, it) }
                // The lookups finish before the snapshot, so the three lists are swapped together.
                val found = list.map { findOld(it) }
                // All three replacements apply as one snapshot, so the UI never sees items and
                // states of different lengths.
                Snapshot.withMutableSnapshot {
                    items.clear(); items.addAll(list)
                    olds.clear(); olds.addAll(found)
                    // Must come after olds is filled, because stateOf reads olds.
                    states.clear(); states.addAll(list.indices.map { stateOf(it) })
                }
                // 0 means the text held no object.
                _successState.emit(list.size)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _errorState.emit(e.localizedMessage ?: e.toString())
            }
        }
    }

    // No stored copy gives NEW. A copy that isUpdate treats as different gives UPDATE. Otherwise
    // the result is EXISTING.
    private fun stateOf(i: Int): ImportItemState {
        val old = olds.getOrNull(i) ?: return ImportItemState.NEW
        return if (isUpdate(items[i], old)) ImportItemState.UPDATE else ImportItemState.EXISTING
    }

    // Recomputed on every read. For example, [NEW, EXISTING, UPDATE] gives [true, false, true].
    override val defaultChecked: List<Boolean> get() = states.map { it != ImportItemState.EXISTING }
    override fun itemText(index: Int) = title(items[index])
    override fun itemState(index: Int) = states[index]
    override fun itemJson(index: Int): String = prettyJson.encodeToString(serializer, items[index])
    // Bad JSON leaves the item and its state unchanged and reports the error. Good JSON replaces
    // the item and re-checks it against the copy looked up at import.
    override fun updateItemFromJson(index: Int, json: String) {
        runCatching { KS_JSON.decodeFromString(serializer, json) }.onSuccess {
            items[index] = it
            states[index] = stateOf(index)
        }.onFailure { _errorState.tryEmit(it.localizedMessage ?: it.toString()) }
    }

    override fun importSelect(checked: List<Boolean>, onDone: (Int) -> Unit) {
        // chosen is taken before the launch. A missing checked entry counts as unchecked, so a
        // shorter list skips the trailing items.
        val chosen = items.filterIndexed { i, _ -> checked.getOrElse(i) { false } }
        scope.launch(ioDispatcher) {
            try {
                save(chosen)
                // onDone runs in the IO coroutine, not on the main thread.
                onDone(chosen.size)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _errorState.emit(e.localizedMessage ?: e.toString())
                // After a failed save, the error is emitted and onDone gets 0.
                onDone(0)
            }
        }
    }
}

/**
 * Holds the target group, which save applies. addGroup is another name for isAddGroup.
 */
class ImportBookSourceViewModelShared(scope: CoroutineScope) :
    ImportViewModelShared<BookSource>(scope, BookSource.serializer()) {
    var groupName: String? = null
    var isAddGroup = false
    /**
     * Both setters would otherwise get the JVM name setAddGroup. This renames addGroup's setter to
     * avoid the clash.
     */
    @set:JvmName("updateAddGroup")
    var addGroup: Boolean
        get() = isAddGroup
        set(v) { isAddGroup = v }
    private val dao get() = AppDbProviders.get().bookSourceDao

    override suspend fun findOld(item: BookSource) = dao.getBookSource(item.bookSourceUrl)
    /**
     * The URL is the title when the name is empty.
     */
    override fun title(item: BookSource) = item.bookSourceName.ifEmpty { item.bookSourceUrl }
    /**
     * Only a strictly newer lastUpdateTime counts as an update. Any other difference gives
     * EXISTING.
     */
    override fun isUpdate(new: BookSource, old: BookSource) = new.lastUpdateTime > old.lastUpdateTime

    override suspend fun save(items: List<BookSource>) {
        // With no config, every keep flag reads as off.
        val config = AppConfigProviders.getOrNull()
        // Trimmed, and a blank name means the group is not overridden.
        val group = groupName?.trim().orEmpty()
        val list = items.map { s ->
            s.copy().apply {
                // The stored source is read again at save time rather than taken from olds.
                dao.getBookSource(bookSourceUrl)?.let { old ->
                    if (config?.importKeepName == true) bookSourceName = old.bookSourceName
                    if (config?.importKeepGroup == true) bookSourceGroup = old.bookSourceGroup
                    if (config?.importKeepEnable == true) { enabled = old.enabled; enabledExplore = old.enabledExplore }
                    // customOrder comes from the stored source whenever one exists, whatever the
                    // flags say.
                    customOrder = old.customOrder
                }
                // This runs after the keep-group step, so a chosen group wins over a kept one. In
                // add mode, "A;B" plus "A" gives "A,B".
                if (group.isNotEmpty()) bookSourceGroup = if (isAddGroup) addToGroups(bookSourceGroup, group) else group
            }
        }
        // All chosen sources are written in a single insert call.
        dao.insert(*list.toTypedArray())
    }
}

class ImportReplaceRuleViewModelShared(scope: CoroutineScope) :
    ImportViewModelShared<ReplaceRule>(scope, ReplaceRule.serializer()) {
    var groupName: String? = null
    var addGroup = false
    fun isAddGroup() = addGroup
    fun setGroup(group: String, isAdd: Boolean) {
        // A blank group becomes null, so save applies no group.
        groupName = group.ifBlank { null }
        addGroup = isAdd
    }

    fun import(text: String) = importSource(text)
    private val dao get() = AppDbProviders.get().replaceRuleDao

    override suspend fun findOld(item: ReplaceRule) = dao.findById(item.id)
    override fun title(item: ReplaceRule) = item.name.ifEmpty { item.pattern }
    // save keeps the stored order, so the order is no change
    override fun isUpdate(new: ReplaceRule, old: ReplaceRule) = new != old.copy(order = new.order)

    override suspend fun save(items: List<ReplaceRule>) {
        // Rules with a stored copy keep its order. Each other rule gets ++order, so with a maximum
        // of 5, two such rules get 6 and 7.
        var order = dao.maxOrder()
        val group = groupName?.trim().orEmpty()
        val list = items.map { r ->
            r.copy().apply {
                if (group.isNotEmpty()) this.group = if (addGroup) addToGroups(this.group, group) else group
                this.order = dao.findById(id)?.order ?: ++order
            }
        }
        dao.insert(*list.toTypedArray())
        // Runs after the insert, and only when a content processor is available.
        ContentProcessorProviders.getOrNull()?.upReplaceRules()
    }
}

class ImportTxtTocRuleViewModelShared(scope: CoroutineScope) :
    ImportViewModelShared<TxtTocRule>(scope, TxtTocRule.serializer()) {
    private val dao get() = AppDbProviders.get().txtTocRuleDao
    /**
     * Stored copies are looked up by id.
     */
    override suspend fun findOld(item: TxtTocRule) = dao.get(item.id)
    override fun title(item: TxtTocRule) = item.name
    override suspend fun save(items: List<TxtTocRule>) = dao.insert(*items.toTypedArray())
}

class ImportDictRuleViewModelShared(scope: CoroutineScope) :
    ImportViewModelShared<DictRule>(scope, DictRule.serializer()) {
    private val dao get() = AppDbProviders.get().dictRuleDao
    /**
     * Stored copies are looked up by name.
     */
    override suspend fun findOld(item: DictRule) = dao.getByName(item.name)
    override fun title(item: DictRule) = item.name
    override suspend fun save(items: List<DictRule>) = dao.insert(*items.toTypedArray())
}

class ImportSourceFilterRuleViewModelShared(scope: CoroutineScope) :
    ImportViewModelShared<SourceFilterRule>(scope, SourceFilterRule.serializer()) {
    fun import(text: String) = importSource(text)
    private val dao get() = AppDbProviders.get().sourceFilterRuleDao
    override suspend fun findOld(item: SourceFilterRule) = dao.findById(item.id)
    override fun title(item: SourceFilterRule) = item.name.ifEmpty { item.pattern }
    override suspend fun save(items: List<SourceFilterRule>) = dao.insert(*items.toTypedArray())
}

/**
 * Forwards ImportItemsVm to the shared model and adds selection shortcuts.
 */
class ImportBookSourceItemsVm(private val vm: ImportBookSourceViewModelShared) : ImportItemsVm by vm {
    fun selectNew(checked: List<*>) = select(checked, ImportItemState.NEW)
    fun selectUpdate(checked: List<*>) = select(checked, ImportItemState.UPDATE)

    @Suppress("UNCHECKED_CAST")
    private fun select(checked: List<*>, state: ImportItemState) {
        val list = checked as MutableList<Boolean>
        // Writes into the caller's list by position. Matching items are checked and all others
        // unchecked, so selectNew on [NEW, UPDATE, NEW] gives [true, false, true].
        list.indices.forEach { list[it] = vm.itemState(it) == state }
    }
}

/**
 * A plain pass-through to the shared model, with no additions.
 */
class ImportReplaceRuleItemsVm(vm: ImportReplaceRuleViewModelShared) : ImportItemsVm by vm
class ImportTxtTocRuleItemsVm(vm: ImportTxtTocRuleViewModelShared) : ImportItemsVm by vm
class ImportDictRuleItemsVm(vm: ImportDictRuleViewModelShared) : ImportItemsVm by vm
class ImportSourceFilterRuleItemsVm(vm: ImportSourceFilterRuleViewModelShared) : ImportItemsVm by vm
