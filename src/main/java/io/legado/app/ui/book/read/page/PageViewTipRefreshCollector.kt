/*
 * Turns each emitted value, whatever it holds, into a +1 on a Compose int state that readers
 * observe.
 */
package io.legado.app.ui.book.read.page

class PageViewTipRefreshCollector<T>(
    private val tipRefreshTick: androidx.compose.runtime.MutableIntState
) : kotlinx.coroutines.flow.FlowCollector<T> {
    override suspend fun emit(value: T) {
        tipRefreshTick.intValue = tipRefreshTick.intValue + 1
    }
}
