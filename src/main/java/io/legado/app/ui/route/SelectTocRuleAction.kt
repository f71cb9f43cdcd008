/*
 * Click action that selects a rule by storing its name in the same shared state that
 * TxtTocRuleListCollector sets up.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableState
import io.legado.app.data.entities.TxtTocRule

internal class SelectTocRuleAction(
    private val rule: TxtTocRule,
    private val selectedName: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
selectedName.value = rule.name
    }
}
