/*
 * A flow collector that mirrors each emitted book group list into Compose state.
 */
package io.legado.app.ui.root

import androidx.compose.runtime.MutableState
import io.legado.app.data.entities.BookGroup
import kotlinx.coroutines.flow.FlowCollector

private class GroupSelectCollector(
    private val groups: MutableState<List<BookGroup>>,
) : FlowCollector<List<BookGroup>> {
    override suspend fun emit(value: List<BookGroup>) {
        // The whole list is replaced, so the latest emission always wins.
        groups.value = value
    }
}
