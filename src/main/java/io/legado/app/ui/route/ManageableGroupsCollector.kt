/*
 * Copies each book-group list the flow emits into the Compose state, replacing the previous list
 * wholesale.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableState
import io.legado.app.data.entities.BookGroup
import kotlinx.coroutines.flow.FlowCollector

internal class ManageableGroupsCollector(
    private val manageableGroups: MutableState<List<BookGroup>>,
) : FlowCollector<List<BookGroup>> {
    override suspend fun emit(value: List<BookGroup>) {
        manageableGroups.value = value
    }
}
