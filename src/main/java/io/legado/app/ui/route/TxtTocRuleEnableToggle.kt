/*
 * Switch callback that sets a rule's enable flag in memory and then saves it on the IO dispatcher,
 * so the caller is not blocked.
 */
package io.legado.app.ui.route

import io.legado.app.data.entities.TxtTocRule
import io.legado.app.help.coroutine.ioDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TxtTocRuleEnableToggle(
    private val rule: TxtTocRule,
    private val scope: CoroutineScope
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // The flag is set before launching so that the update writes the new value.
        rule.enable = enabled
        scope.launch(ioDispatcher) {
            updateTxtTocRule(rule)
        }
    }
}
