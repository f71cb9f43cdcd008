/*
 * Requests key focus for this route's content whenever its entry becomes the top of the route
 * stack.
 */
package io.legado.app.ui.route

import androidx.compose.ui.focus.FocusRequester
import io.legado.app.ui.root.RouteEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class RouteFocusCollector(
    private val entry: RouteEntry,
    private val scope: CoroutineScope,
    private val keyFocusRequester: FocusRequester,
) : FlowCollector<List<RouteEntry>> {
    override suspend fun emit(value: List<RouteEntry>) {
        // Only the last entry counts as the top. On an empty list, lastOrNull gives null and focus
        // is not requested.
        if (value.lastOrNull()?.id == entry.id) {
            // Any exception from requestFocus is captured and dropped.
            scope.runCatching { keyFocusRequester.requestFocus() }
        }
    }
}
