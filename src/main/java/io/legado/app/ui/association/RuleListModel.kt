/*
 * The list behind the rule screens (replace, TXT TOC, dictionary, source filter): the rules from
 * the database filtered by a search key, the selection, drag moves saved on drop, enable, delete,
 * to top or bottom, and export of the selection.
 */
package io.legado.app.ui.association

import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.ui.root.ScreenModel
import io.legado.app.ui.root.pushExportDispatch
import io.legado.app.utils.KS_JSON
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

abstract class RuleListModel<T : Any, K : Any>(
    source: Flow<List<T>>,
    private val serializer: KSerializer<T>,
    private val exportName: String,
) : ScreenModel {
    protected val scope = CoroutineScope(SupervisorJob() + ioDispatcher)
    val searchKey = MutableStateFlow("")
    private val _rules = MutableStateFlow<List<T>>(emptyList())
    val rules: StateFlow<List<T>> = _rules.asStateFlow()
    private val _selected = MutableStateFlow<Set<K>>(emptySet())
    val selected: StateFlow<Set<K>> = _selected.asStateFlow()
    @Volatile private var allRules: List<T> = emptyList()

    protected abstract fun keyOf(r: T): K
    protected abstract fun orderOf(r: T): Int
    protected abstract fun withOrder(r: T, order: Int): T
    protected abstract fun withEnabled(r: T, enabled: Boolean): T
    protected open fun matches(r: T, key: String): Boolean = keyOf(r).toString().contains(key, true)
    protected abstract suspend fun update(list: List<T>)
    protected abstract suspend fun delete(list: List<T>)

    init {
        scope.launch {
            // Room sends the same rows again after unrelated writes: that must not undo a drag in progress.
            combine(source.distinctUntilChanged(), searchKey) { list, key -> allRules = list; if (key.isBlank()) list else list.filter { matches(it, key.trim()) } }
                .collect { list ->
                    _rules.value = list
                    val keys = list.mapTo(HashSet()) { keyOf(it) }
                    _selected.update { it.filterTo(LinkedHashSet()) { k -> k in keys } }
                }
        }
    }

    fun selectedRules(): List<T> = _selected.value.let { s -> _rules.value.filter { keyOf(it) in s } }
    fun toggleSelect(r: T, checked: Boolean) = _selected.update { if (checked) it + keyOf(r) else it - keyOf(r) }
    fun selectAll(all: Boolean) { _selected.value = if (all) _rules.value.mapTo(LinkedHashSet()) { keyOf(it) } else emptySet() }
    fun revertSelection() = _selected.update { s -> _rules.value.map { keyOf(it) }.filterTo(LinkedHashSet()) { it !in s } }

    /** Moves a row while it is dragged; [persistOrder] saves the order once it is dropped. */
    fun move(from: Int, to: Int) = _rules.update { l ->
        if (from !in l.indices || to !in l.indices) l else l.toMutableList().apply { add(to, removeAt(from)) }
    }

    /** The shown rules take their order values in the shown sequence (1..n when those repeat). */
    fun persistOrder() = launch {
        val list = _rules.value
        val orders = list.map { orderOf(it) }.sorted().let { o -> if (o.toSet().size == o.size) o else list.indices.map { it + 1 } }
        update(list.mapIndexed { i, r -> withOrder(r, orders[i]) })
    }

    fun enable(r: T, enabled: Boolean) = launch { update(listOf(withEnabled(r, enabled))) }
    fun enableSelection(enabled: Boolean) = launch { update(selectedRules().map { withEnabled(it, enabled) }) }
    fun delete(r: T) = launch { delete(listOf(r)) }
    fun deleteSelection() = launch { delete(selectedRules()) }
    fun toTop(r: T) = toEdge(listOf(r), true)
    fun toBottom(r: T) = toEdge(listOf(r), false)
    fun topSelection() = toEdge(selectedRules(), true)
    fun bottomSelection() = toEdge(selectedRules(), false)

    private fun toEdge(list: List<T>, top: Boolean) = launch {
        val all = allRules.map { orderOf(it) }
        if (top) {
            val min = all.minOrNull() ?: 0
            update(list.mapIndexed { i, r -> withOrder(r, min - list.size + i) })
        } else {
            val max = all.maxOrNull() ?: 0
            update(list.mapIndexed { i, r -> withOrder(r, max + 1 + i) })
        }
    }

    fun exportSelection() {
        val list = selectedRules()
        if (list.isNotEmpty()) pushExportDispatch(exportName, KS_JSON.encodeToString(ListSerializer(serializer), list), "application/json")
    }

    protected fun launch(block: suspend () -> Unit) = scope.launch { block() }

    override fun onCleared() = scope.cancel()
}

/** The text on the system clipboard, or null (no text, or no clipboard). */
fun readClipText(): String? = runCatching {
    java.awt.Toolkit.getDefaultToolkit().systemClipboard.getData(java.awt.datatransfer.DataFlavor.stringFlavor) as? String
}.getOrNull()
