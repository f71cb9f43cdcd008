/*
 * Declares the callbacks that the rule list screen can call: navigation and import, selection,
 * reordering, per-rule changes, and bulk actions on the current selection. What each one does is
 * left to the implementer.
 */
package io.legado.app.ui.dict.rule

import io.legado.app.data.entities.DictRule

/**
 * 词典规则列表 UI Action。
 */
interface DictRuleUiActions {
    fun onBack()
    fun onAddRule()
    fun onEditRule(name: String)
    fun onImportLocal()
    fun onImportOnline()
    fun onImportDefault()
    fun onHelp()

    fun onToggleSelected(item: DictRule, checked: Boolean)
    fun onSelectAll(all: Boolean)
    fun onRevertSelection()

    /**
     * Moving a rule passes only its old and new positions. Saving the order is a separate call,
     * onPersistOrder.
     */
    fun onMoveItem(from: Int, to: Int)
    fun onPersistOrder()

    fun onUpdateRuleEnabled(item: DictRule, enabled: Boolean)
    fun onDeleteRule(rule: DictRule)

    fun onDeleteSelection()
    fun onEnableSelection()
    fun onDisableSelection()
    fun onExportSelection()
}
