/*
 * One book source being edited, as a flat map of its JSON fields ("searchUrl",
 * "ruleSearch.bookList", ...): load, change, paste from JSON, build back and save.
 */
package io.legado.app.ui.book.source.edit

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.rule.BookInfoRule
import io.legado.app.data.entities.rule.ContentRule
import io.legado.app.data.entities.rule.ExploreRule
import io.legado.app.data.entities.rule.ReviewRule
import io.legado.app.data.entities.rule.SearchRule
import io.legado.app.data.entities.rule.TocRule
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.toast.Toasters
import io.legado.app.ui.association.importJsonObjects
import io.legado.app.ui.root.ScreenModel
import io.legado.app.utils.KS_JSON
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The BookSource serializer's descriptor; field names and field kinds in this file come from it.
 */
private val sourceDesc = BookSource.serializer().descriptor
/**
 * Returns the element names in the order the descriptor declares them.
 */
private fun SerialDescriptor.names() = (0 until elementsCount).map { getElementName(it) }
/**
 * Prefixes each rule field with its group, for example "ruleSearch" and "bookList" give
 * "ruleSearch.bookList".
 */
private fun rule(name: String, d: SerialDescriptor) = d.names().map { "$name.$it" }
/**
 * These fields appear in no tab; save sets customOrder for a new source and lastUpdateTime on
 * every save.
 */
private val hidden = setOf("customOrder", "lastUpdateTime", "respondTime")

/** The fields of each tab; the first tab has the source's own fields. */
val bookSourceEditTabs: List<List<String>> = listOf(
    sourceDesc.names().filter { !it.startsWith("rule") && it !in hidden && it != "searchUrl" && !it.startsWith("explore") },
    listOf("searchUrl") + rule("ruleSearch", SearchRule.serializer().descriptor),
    listOf("exploreUrl", "exploreScreen") + rule("ruleExplore", ExploreRule.serializer().descriptor),
    rule("ruleBookInfo", BookInfoRule.serializer().descriptor),
    rule("ruleToc", TocRule.serializer().descriptor),
    rule("ruleContent", ContentRule.serializer().descriptor),
    rule("ruleReview", ReviewRule.serializer().descriptor),
)

/** True for the source's Boolean fields (shown as check boxes). */
fun isBooleanField(key: String) = '.' !in key &&
    sourceDesc.getElementDescriptor(sourceDesc.getElementIndex(key)).kind == PrimitiveKind.BOOLEAN

/**
 * The source is encoded to JSON and flattened by one level: {"ruleSearch":{"bookList":"a"}}
 * becomes "ruleSearch.bookList" to "a". Top-level values that are neither objects nor primitives
 * are left out, and every value inside a rule object has to be a primitive, otherwise
 * jsonPrimitive throws.
 */
fun BookSource.toFields(): Map<String, String> = buildMap {
    KS_JSON.encodeToJsonElement(BookSource.serializer(), this@toFields).jsonObject.forEach { (k, v) ->
        if (v is JsonObject) v.forEach { (k2, v2) -> put("$k.$k2", v2.jsonPrimitive.content) }
        else if (v is JsonPrimitive) put(k, v.content)
    }
}

/**
 * Reverses toFields, turning flat keys back into the JSON shape of BookSource and decoding it.
 */
fun bookSourceOf(fields: Map<String, String>): BookSource = KS_JSON.decodeFromJsonElement(BookSource.serializer(), buildJsonObject {
    // Blank values are dropped so those fields take their serializer defaults. Keys with a dot
    // belong to rule groups; keys without one are the source's own fields.
    val (rules, own) = fields.filterValues { it.isNotBlank() }.entries.partition { '.' in it.key }
    own.forEach { (k, v) ->
        put(k, when (sourceDesc.getElementDescriptor(sourceDesc.getElementIndex(k)).kind) {
            // Only "true", in any letter case, gives true.
            PrimitiveKind.BOOLEAN -> JsonPrimitive(v.toBoolean())
            // Text that is not an integer gives 0: "12 " gives 12 after trimming, and "abc" gives
            // 0.
            PrimitiveKind.INT, PrimitiveKind.LONG -> JsonPrimitive(v.trim().toLongOrNull() ?: 0)
            else -> JsonPrimitive(v)
        })
    }
    // Keys are grouped by the part before the first dot into one JSON object per rule, and rule
    // values are always written as strings.
    rules.groupBy { it.key.substringBefore('.') }.forEach { (name, list) ->
        put(name, buildJsonObject { list.forEach { put(it.key.substringAfter('.'), JsonPrimitive(it.value)) } })
    }
})

/**
 * A null sourceUrl means a new source is being created.
 */
class BookSourceEditModel(private val sourceUrl: String?) : ScreenModel {
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)
    // The DAO is looked up again on every access.
    private val dao get() = AppDbProviders.get().bookSourceDao
    // The source as loaded or last saved. It tells save whether the URL changed and whether the
    // source is new.
    private var old: BookSource? = null
    // Before loading finishes, and for a new source, the fields hold a default BookSource.
    private val _fields = MutableStateFlow(BookSource().toFields())
    val fields: StateFlow<Map<String, String>> = _fields

    init {
        // If the URL matches no source, old stays null and the fields keep the defaults, so saving
        // treats it as a new source.
        if (sourceUrl != null) scope.launch {
            old = dao.getBookSource(sourceUrl)?.also { s -> _fields.value = s.toFields() }
        }
    }

    fun set(key: String, value: String) = _fields.update { it + (key to value) }

    // Throws if the current fields do not decode into a BookSource.
    fun source(): BookSource = bookSourceOf(_fields.value)

    /** Reads a source (or the first of a list) from JSON [text]. */
    fun paste(text: String?) = runCatching {
        // If the text holds no JSON objects, first() throws; the failure shows a toast, and the
        // method returns false with the fields unchanged.
        _fields.value = KS_JSON.decodeFromJsonElement(BookSource.serializer(), importJsonObjects(text.orEmpty()).first()).toFields()
    }.onFailure { Toasters.get().toast("No book source in the text: ${it.message}") }.isSuccess

    /** Writes the source; a changed URL replaces the old entry. */
    fun save(onSaved: (BookSource) -> Unit) = scope.launch {
        // A decoding error shows its message and nothing is saved.
        val s = runCatching { source() }.getOrElse { Toasters.get().toast(it.message); return@launch }
        if (s.bookSourceUrl.isBlank() || s.bookSourceName.isBlank()) {
            Toasters.get().toast("The source URL and name cannot be empty")
            return@launch
        }
        // When the URL changed, the old row is deleted, because the insert below only writes under
        // the new URL.
        old?.takeIf { it.bookSourceUrl != s.bookSourceUrl }?.let { dao.delete(it.bookSourceUrl) }
        // A new source is placed after the current highest customOrder.
        if (old == null) s.customOrder = dao.maxOrder() + 1
        s.lastUpdateTime = System.currentTimeMillis()
        dao.insert(s)
        // Later saves compare their URL with this one, and do not count the source as new.
        old = s
        // Reloads the fields so they show the order and time set above.
        _fields.value = s.toFields()
        // The callback runs on the IO coroutine, not on the UI thread.
        onSaved(s)
    }

    override fun onCleared() = scope.cancel()
}
