/*
 * Defines a closed set of events for the rule list, so a when over DictRuleUiEvent can cover every
 * case without an else branch.
 */
package io.legado.app.ui.dict.rule

import io.legado.app.data.entities.DictRule

/**
 * 词典规则列表 UI 事件。
 */
sealed interface DictRuleUiEvent {
    /**
     * Data classes compare by value, so two events holding equal rule lists are equal.
     */
    data class Update(val rules: List<DictRule>) : DictRuleUiEvent
    data class Delete(val rules: List<DictRule>) : DictRuleUiEvent
    data class EnableSelection(val rules: List<DictRule>) : DictRuleUiEvent
    data class DisableSelection(val rules: List<DictRule>) : DictRuleUiEvent
    /**
     * Events with no payload are singleton objects, so every reference to one is the same
     * instance.
     */
    object ImportDefault : DictRuleUiEvent
    data class MoveItem(val from: Int, val to: Int) : DictRuleUiEvent
    object PersistOrder : DictRuleUiEvent
    data class ToggleSelected(val item: DictRule, val checked: Boolean) : DictRuleUiEvent
    data class SelectAll(val all: Boolean) : DictRuleUiEvent
    object RevertSelection : DictRuleUiEvent
}
