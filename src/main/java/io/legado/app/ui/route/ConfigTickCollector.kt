/*
 * Counts Unit emissions in a Compose int state, so readers of the counter recompose each time it
 * changes.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.flow.FlowCollector

// Increments the config tick on every emission.
internal class ConfigTickCollector(
    private val configTick: MutableIntState,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        configTick.intValue++
    }
}
