/*
 * Wraps a flow of change lists so that collectors see only the lists that pass
 * TipRefreshChangeFilter. Each collect call collects the source again, and the lists keep their
 * order.
 */
package io.legado.app.ui.book.read.page

class TipRefreshChangeFlow(
    private val source: kotlinx.coroutines.flow.Flow<List<io.legado.app.ui.book.read.ReadConfigChange>>
) : kotlinx.coroutines.flow.Flow<List<io.legado.app.ui.book.read.ReadConfigChange>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<io.legado.app.ui.book.read.ReadConfigChange>>) {
        source.collect(collector = TipRefreshChangeFilter<List<io.legado.app.ui.book.read.ReadConfigChange>>(downstream = collector))
    }
}
