/*
 * Edit action that opens the "txtTocRuleEdit" dialog overlay and passes the rule's id as a string
 * argument.
 */
package io.legado.app.ui.route

import io.legado.app.data.entities.TxtTocRule
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppOverlay

internal class TxtTocRuleEditAction(
    private val navigator: AppNavigator,
    private val rule: TxtTocRule
) : () -> Unit {
    override fun invoke() {
navigator.showOverlay(AppOverlay.Dialog("txtTocRuleEdit", rule.id.toString()))
    }
}
