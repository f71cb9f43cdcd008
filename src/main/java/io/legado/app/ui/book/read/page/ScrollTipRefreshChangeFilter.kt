/*
 * Passes a ReadConfigChange list to the downstream collector only if some entry is in
 * tipRefreshChanges, so empty lists and lists without such an entry are dropped.
 */
package io.legado.app.ui.book.read.page

class ScrollTipRefreshChangeFilter<T>(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<T>
) : kotlinx.coroutines.flow.FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Only pass on change lists that contain a change affecting the tips
        if ((value as List<io.legado.app.ui.book.read.ReadConfigChange>).any { it in tipRefreshChanges }) {
            downstream.emit(value)
        }
    }
}
