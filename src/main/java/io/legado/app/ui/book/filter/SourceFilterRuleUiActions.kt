/*
 * Lists the callbacks a filter-rule management screen raises for navigation, search, selection,
 * ordering, deletion, enabling, export, editing and import, and leaves each implementer to decide
 * how to carry them out.
 */
package io.legado.app.ui.book.filter

import io.legado.app.data.entities.SourceFilterRule

interface SourceFilterRuleUiActions {
    fun onBack()
    fun onSearchKeyChange(key: String)
    fun onToggleSelected(item: SourceFilterRule, checked: Boolean)
    fun onSelectAll(all: Boolean)
    fun onRevertSelection()
    /**
     * from and to are list positions, and storing the new order is a separate call,
     * onPersistOrder.
     */
    fun onMoveItem(from: Int, to: Int)
    fun onPersistOrder()
    fun onDeleteSelection()
    fun onDeleteRule(rule: SourceFilterRule)
    fun onDeleteAll()
    fun onEnableSelection()
    fun onDisableSelection()
    fun onTopSelect()
    fun onBottomSelect()
    fun onExportSelection()
    fun onEditRule(rule: SourceFilterRule)
    fun onToTop(rule: SourceFilterRule)
    fun onToBottom(rule: SourceFilterRule)
    fun onToggleEnabled(rule: SourceFilterRule, enabled: Boolean)
    fun onAddRule()
    fun onImportLocal()
    fun onImportOnline()
}
