/*
 * Hands every emitted Int offset straight to the scroll delegate's onExternalScrollOffset, one
 * call per value, in order.
 */
package io.legado.app.ui.book.read.page

class ScrollOffsetCollector(
    private val scrollDelegate: io.legado.app.ui.book.read.page.delegate.ScrollPageDelegateCompose
) : kotlinx.coroutines.flow.FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        scrollDelegate.onExternalScrollOffset(value)
    }
}
