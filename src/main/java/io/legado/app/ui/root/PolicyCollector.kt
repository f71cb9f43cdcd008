/*
 * Reapplies the current policy on every Unit emission, ignoring the emitted value itself.
 */
package io.legado.app.ui.root

import kotlinx.coroutines.flow.FlowCollector

internal class PolicyCollector(
    private val applyCurrentPolicy: () -> Result<Unit>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        applyCurrentPolicy()
    }
}
