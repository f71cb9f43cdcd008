/*
 * The replace rules list: search, selection, order, enable and delete (RuleListModel), and the
 * groups, which live in the rules' comma-separated group fields.
 */
package io.legado.app.ui.replace

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.ReplaceRule
import io.legado.app.ui.association.RuleListModel
import io.legado.app.ui.association.addToGroups
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * Plugs replace rules into the shared list model: the rule list comes from the dao's flow of all
 * rules, export uses the ReplaceRule serializer and the file name given here, and each rule's key
 * is its Long id.
 */
class ReplaceRuleListViewModel : RuleListModel<ReplaceRule, Long>(
    AppDbProviders.get().replaceRuleDao.flowAll(), ReplaceRule.serializer(), "exportReplaceRule.json",
) {
    private val dao get() = AppDbProviders.get().replaceRuleDao
    /**
     * Started eagerly in the model's scope, so the group names are collected from construction on;
     * the list stays empty until the dao's flow first emits.
     */
    val groups: StateFlow<List<String>> = dao.flowGroups().stateIn(scope, SharingStarted.Eagerly, emptyList())

    override fun keyOf(r: ReplaceRule) = r.id
    override fun orderOf(r: ReplaceRule) = r.order
    override fun withOrder(r: ReplaceRule, order: Int) = r.copy(order = order)
    override fun withEnabled(r: ReplaceRule, enabled: Boolean) = r.copy(isEnabled = enabled)
    /**
     * The search is case-insensitive over name, pattern and group, and a null group is searched as
     * an empty string.
     */
    override fun matches(r: ReplaceRule, key: String) =
        r.name.contains(key, true) || r.pattern.contains(key, true) || r.group.orEmpty().contains(key, true)
    override suspend fun update(list: List<ReplaceRule>) = dao.update(*list.toTypedArray())
    override suspend fun delete(list: List<ReplaceRule>) = dao.delete(*list.toTypedArray())

    /** Puts the selected rules into group [name]. */
    fun addGroup(name: String) = launch { update(selectedRules().map { it.copy(group = addToGroups(it.group, name)) }) }
    /**
     * Renaming can merge groups: renaming "a" to "c" in "a,c" gives [c, c], which distinct() in
     * editGroups turns into "c".
     */
    fun upGroup(old: String, new: String) = editGroups(old) { if (it == old) new else it }
    /**
     * Returning null for the deleted name drops it through mapNotNull; deleting "b" from "a; b，c"
     * leaves "a,c".
     */
    fun delGroup(name: String) = editGroups(name) { it.takeIf { g -> g != name } }

    /**
     * Reads every stored rule from the dao, not just the selected or filtered ones, and rewrites
     * only those whose parsed groups contain [name]; a rule left with no groups gets a null group
     * field, not an empty string.
     */
    private fun editGroups(name: String, change: (String) -> String?) = launch {
        val list = dao.all().filter { r -> groupsOf(r).contains(name) }
        update(list.map { r -> r.copy(group = groupsOf(r).mapNotNull(change).distinct().joinToString(",").ifEmpty { null }) })
    }

    /**
     * Accepts commas, semicolons and full-width commas as separators and drops blanks, so " a ,,b"
     * gives [a, b]; editGroups always writes the groups back with ASCII commas.
     */
    private fun groupsOf(r: ReplaceRule) = r.group.orEmpty().split(',', ';', '，').map { it.trim() }.filter { it.isNotEmpty() }
}
