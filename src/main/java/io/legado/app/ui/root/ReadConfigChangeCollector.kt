/*
 * Reapplies the current policy for change batches containing SYSTEM_UI.
 */
package io.legado.app.ui.root

import io.legado.app.ui.book.read.ReadConfigChange
import kotlinx.coroutines.flow.FlowCollector

internal class ReadConfigChangeCollector(
    private val applyCurrentPolicy: () -> Result<Unit>,
) : FlowCollector<List<ReadConfigChange>> {
    override suspend fun emit(value: List<ReadConfigChange>) {
        // One call per batch, however many SYSTEM_UI entries it holds; other kinds are ignored.
        if (value.any { it == ReadConfigChange.SYSTEM_UI }) {
            applyCurrentPolicy()
        }
    }
}
