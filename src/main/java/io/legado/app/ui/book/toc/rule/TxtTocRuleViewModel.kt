/*
 * The TXT table-of-contents rules screen: its state, what it asks for, and the model that does it
 * through the database; plus the edit dialog's model.
 */
package io.legado.app.ui.book.toc.rule

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.TxtTocRule
import io.legado.app.help.DefaultDataShared
import io.legado.app.help.toast.Toasters
import io.legado.app.ui.association.RuleListModel
import io.legado.app.utils.KS_JSON
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * selected holds rule ids, matching keyOf below.
 */
data class TxtTocRuleUiState(val tocRules: List<TxtTocRule> = emptyList(), val selected: Set<Long> = emptySet())

/**
 * Callbacks the rules screen calls. onMove reorders while dragging and onPersistOrder then saves
 * that order.
 */
interface TxtTocRuleUiActions {
    fun onBack()
    fun onAddRule()
    fun onImportLocal()
    fun onImportOnline()
    fun onImportDefault()
    fun onHelp()
    fun onToggleSelect(rule: TxtTocRule, checked: Boolean)
    fun onSelectAll(all: Boolean)
    fun onRevertSelection()
    fun onMove(from: Int, to: Int)
    fun onPersistOrder()
    fun onEnableRule(rule: TxtTocRule, enabled: Boolean)
    fun onEditRule(rule: TxtTocRule)
    fun onToTop(rule: TxtTocRule)
    fun onToBottom(rule: TxtTocRule)
    fun onDel(rule: TxtTocRule)
    fun onDelSelection()
    fun onEnableSelection(enabled: Boolean)
    fun onExportSelection()
}

/**
 * The base class is given the rule flow, the serializer and the export file name. It builds on the
 * overrides below for selection, ordering, enabling, search and writes.
 */
class TxtTocRuleViewModel : RuleListModel<TxtTocRule, Long>(
    AppDbProviders.get().txtTocRuleDao.flowAll(), TxtTocRule.serializer(), "exportTxtTocRule.json",
) {
    private val dao get() = AppDbProviders.get().txtTocRuleDao
    /**
     * Rules and selection are merged into one state, eagerly, so the screen has a value from the
     * start.
     */
    val state: StateFlow<TxtTocRuleUiState> =
        combine(rules, selected, ::TxtTocRuleUiState).stateIn(scope, SharingStarted.Eagerly, TxtTocRuleUiState())

    /**
     * The id is the selection key; serialNumber is the order that moves and to-top or to-bottom
     * rewrite.
     */
    override fun keyOf(r: TxtTocRule) = r.id
    override fun orderOf(r: TxtTocRule) = r.serialNumber
    override fun withOrder(r: TxtTocRule, order: Int) = r.copy(serialNumber = order)
    override fun withEnabled(r: TxtTocRule, enabled: Boolean) = r.copy(enable = enabled)
    /**
     * Search matches the rule name without regard to case.
     */
    override fun matches(r: TxtTocRule, key: String) = r.name.contains(key, true)
    override suspend fun update(list: List<TxtTocRule>) = dao.update(*list.toTypedArray())
    override suspend fun delete(list: List<TxtTocRule>) = dao.delete(*list.toTypedArray())

    fun importDefault() = launch { DefaultDataShared.importDefaultTocRules() }
}

/** The rule being edited; [pasteRule] reads one from the clipboard text. */
class TxtTocRuleEditViewModelShared(
    @Suppress("UNUSED_PARAMETER") scope: CoroutineScope,
    private val clipTextProvider: () -> String?,
) {
    var tocRule: TxtTocRule? = null

    /**
     * The clipboard text must decode as one rule. A missing clipboard reads as empty, which fails
     * like any bad text and gives the toast. onPasted runs only on success.
     */
    fun pasteRule(onPasted: (TxtTocRule) -> Unit) {
        runCatching { KS_JSON.decodeFromString(TxtTocRule.serializer(), clipTextProvider().orEmpty()) }
            .onSuccess(onPasted).onFailure { Toasters.get().toast("No TXT contents rule on the clipboard") }
    }
}
