/*
 * The dictionary rules screen's state and model (it takes DictRuleUiEvent), and the edit dialog's
 * model.
 */
package io.legado.app.ui.dict.rule

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.DictRule
import io.legado.app.help.DefaultDataShared
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.toast.Toasters
import io.legado.app.ui.association.RuleListModel
import io.legado.app.utils.KS_JSON
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * `selected` holds the keys that `keyOf` produces, which for this model are rule names, not rule
 * objects.
 */
data class DictRuleUiState(val dictRules: List<DictRule> = emptyList(), val selected: Set<String> = emptySet())

/**
 * The base model gets the flow of every rule from the DAO, the serializer and the name of the
 * export file.
 */
class DictRuleViewModel : RuleListModel<DictRule, String>(
    AppDbProviders.get().dictRuleDao.flowAll(), DictRule.serializer(), "exportDictRule.json",
) {
    /**
     * The getter asks the provider again on every access rather than keeping one DAO reference.
     */
    private val dao get() = AppDbProviders.get().dictRuleDao
    /**
     * `combine` emits only after both `rules` and `selected` have emitted, so the empty
     * `DictRuleUiState()` is shown until then. `SharingStarted.Eagerly` starts collecting in
     * `scope` at once, even before anyone reads `state`.
     */
    val state: StateFlow<DictRuleUiState> =
        combine(rules, selected, ::DictRuleUiState).stateIn(scope, SharingStarted.Eagerly, DictRuleUiState())

    /**
     * Two rules with the same name share one key, so selecting one also marks the other.
     */
    override fun keyOf(r: DictRule) = r.name
    override fun orderOf(r: DictRule) = r.sortNumber
    override fun withOrder(r: DictRule, order: Int) = r.copy(sortNumber = order)
    override fun withEnabled(r: DictRule, enabled: Boolean) = r.copy(enabled = enabled)
    /**
     * The list is spread into the DAO's vararg, so an empty list passes no rules.
     */
    override suspend fun update(list: List<DictRule>) = dao.update(*list.toTypedArray())
    override suspend fun delete(list: List<DictRule>) = dao.delete(*list.toTypedArray())

    /**
     * Events that write the database run in launched coroutines and return at once. Move, order
     * and selection events run straight on the base model's state. `EnableSelection` and
     * `DisableSelection` change only the rules carried by the event, copying each one with the new
     * flag before writing them all.
     */
    fun dispatch(event: DictRuleUiEvent) {
        when (event) {
            is DictRuleUiEvent.Update -> launch { update(event.rules) }
            is DictRuleUiEvent.Delete -> launch { delete(event.rules) }
            is DictRuleUiEvent.EnableSelection -> launch { update(event.rules.map { withEnabled(it, true) }) }
            is DictRuleUiEvent.DisableSelection -> launch { update(event.rules.map { withEnabled(it, false) }) }
            // This runs the shared default import; the list then follows from the DAO flow, with
            // nothing set here.
            DictRuleUiEvent.ImportDefault -> launch { DefaultDataShared.importDefaultDictRules() }
            is DictRuleUiEvent.MoveItem -> move(event.from, event.to)
            DictRuleUiEvent.PersistOrder -> persistOrder()
            is DictRuleUiEvent.ToggleSelected -> toggleSelect(event.item, event.checked)
            is DictRuleUiEvent.SelectAll -> selectAll(event.all)
            DictRuleUiEvent.RevertSelection -> revertSelection()
        }
    }
}

/** [dictRule] is the rule as opened (null: a new one); a renamed rule replaces the old name. */
class DictRuleEditViewModelShared(
    private val scope: CoroutineScope,
    private val clipProvider: () -> String,
    private val clipSink: (String) -> Unit,
) {
    /**
     * The caller sets this before `save`.
     */
    var dictRule: DictRule? = null

    /**
     * `onSaved` is called from the IO coroutine after the insert. It is never called when
     * validation fails.
     */
    fun save(rule: DictRule, onSaved: () -> Unit) {
        // A blank name or a blank URL rule stops the save with a toast, and nothing is written.
        if (rule.name.isBlank() || rule.urlRule.isBlank()) {
            Toasters.get().toast("Name and URL rule must not be empty")
            return
        }
        // `dictRule` is read before the launch, so a later change to it cannot alter this save.
        val old = dictRule
        scope.launch(ioDispatcher) {
            val dao = AppDbProviders.get().dictRuleDao
            // When the name changed, the row under the old name is removed first, so the rule does
            // not stay under both names.
            if (old != null && old.name != rule.name) dao.delete(old)
            // Only a new rule gets a sort number, one past the largest stored: with numbers 3 and
            // 7 it gets 8, and with no rules it gets 0 + 1 = 1. An edited rule keeps its own
            // number.
            if (old == null) rule.sortNumber = (dao.all().maxOfOrNull { it.sortNumber } ?: 0) + 1
            dao.insert(rule)
            onSaved()
        }
    }

    /**
     * The rule goes to `clipSink` as JSON in the same form that `pasteRule` reads back.
     */
    fun copyRule(rule: DictRule) = clipSink(KS_JSON.encodeToString(DictRule.serializer(), rule))

    /**
     * Any decode failure, such as text that is not a rule or an empty clipboard, shows a toast,
     * and `onPasted` is not called.
     */
    fun pasteRule(onPasted: (DictRule) -> Unit) {
        runCatching { KS_JSON.decodeFromString(DictRule.serializer(), clipProvider()) }
            .onSuccess(onPasted).onFailure { Toasters.get().toast("No dictionary rule on the clipboard") }
    }
}
