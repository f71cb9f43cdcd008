/*
 * Deletes a rule on the IO dispatcher, then reloads the rules of that scope into the Compose state
 * so the list drops it.
 */
package io.legado.app.ui.book.filter

import androidx.compose.runtime.MutableState
import io.legado.app.data.entities.SourceFilterRule
import io.legado.app.help.coroutine.ioDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

suspend fun deleteRuleAndReload(
    rule: SourceFilterRule,
    coroutineScope: CoroutineScope,
    scope: String,
    rulesState: MutableState<List<SourceFilterRule>>
) {
    withContext(ioDispatcher) {
        deleteSourceFilterRule(rule)
    }
    // Starts only after the deletion finishes, but loadRules launches its own coroutine, so this
    // returns before the new list arrives.
    loadRules(coroutineScope, scope, rulesState)
}
