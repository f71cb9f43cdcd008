/*
 * Bumps a shared version counter whenever a batch of reader config changes needs a relayout.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableIntState
import io.legado.app.ui.book.read.ReadConfigChange
import kotlinx.coroutines.flow.FlowCollector

class ConfigChangeCollector(
    private val configVersion: MutableIntState,
) : FlowCollector<List<ReadConfigChange>> {
    override suspend fun emit(value: List<ReadConfigChange>) {
        // Any single match is enough, so a batch with two matching changes still adds one. An
        // empty list never bumps.
        if (value.any { it in relayoutChanges }) {
            configVersion.intValue = configVersion.intValue + 1
        }
    }
}
