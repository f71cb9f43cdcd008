/*
 * Exposes the source flow of change lists filtered through ScrollTipRefreshChangeFilter. Every
 * collect call collects the source anew, and the lists that pass reach the collector in source
 * order.
 */
package io.legado.app.ui.book.read.page

class ScrollTipRefreshChangeFlow(
    private val source: kotlinx.coroutines.flow.Flow<List<io.legado.app.ui.book.read.ReadConfigChange>>
) : kotlinx.coroutines.flow.Flow<List<io.legado.app.ui.book.read.ReadConfigChange>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<io.legado.app.ui.book.read.ReadConfigChange>>) {
        source.collect(collector = ScrollTipRefreshChangeFilter<List<io.legado.app.ui.book.read.ReadConfigChange>>(downstream = collector))
    }
}
