/*
 * Collects a Boolean flow and, each time it emits false, asks the key focus requester to take
 * focus; true values are ignored.
 */
package io.legado.app.ui.route

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class KeyFocusCollector(private val scope: CoroutineScope, private val keyFocusRequester: FocusRequester) : FlowCollector<Boolean> {
    
    override suspend fun emit(value: Boolean) {
        if (!value) {
            // Any exception thrown by requestFocus is absorbed, so it does not end the flow
            // collection.
            scope.runCatching { keyFocusRequester.requestFocus() }
        }
    }
}
