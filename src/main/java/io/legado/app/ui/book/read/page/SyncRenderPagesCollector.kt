/*
 * Each Unit emission calls syncRenderPages on the scroll delegate, in the collecting coroutine,
 * once per signal.
 */
package io.legado.app.ui.book.read.page

class SyncRenderPagesCollector(
    private val scrollDelegate: io.legado.app.ui.book.read.page.delegate.ScrollPageDelegateCompose
) : kotlinx.coroutines.flow.FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        scrollDelegate.syncRenderPages()
    }
}
