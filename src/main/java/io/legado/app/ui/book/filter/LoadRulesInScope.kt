/*
 * Reads the rules of one scope from SearchBookFilter and offers a non-suspending loader that
 * fetches them on the IO dispatcher and writes the list into a Compose state.
 */
package io.legado.app.ui.book.filter

import androidx.compose.runtime.MutableState
import io.legado.app.data.entities.SourceFilterRule
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.source.SearchBookFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun loadRulesInScope(scope: String): List<SourceFilterRule> =
    SearchBookFilter.rulesInScope(scope)

// Reloads the rules of the given scope in the background and publishes them to the state
fun loadRules(
    coroutineScope: CoroutineScope,
    scope: String,
    rulesState: MutableState<List<SourceFilterRule>>
) {
    // The caller returns at once and the state changes later, once the read completes.
    coroutineScope.launch {
        // Only the read runs on ioDispatcher; the assignment runs back in the launching scope's
        // context.
        rulesState.value = withContext(ioDispatcher) {
            loadRulesInScope(scope)
        }
    }
}
