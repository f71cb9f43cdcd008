/*
 * Each collect call starts its own collection of upstream through a new BooleanFilterCollector, so
 * no state is shared between collectors.
 */
package io.legado.app.ui.book.read.page

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow wrapper that filters out true emissions. */
private class FilteredBooleanFlow(
    private val upstream: Flow<Boolean>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(BooleanFilterCollector(collector))
    }
}
