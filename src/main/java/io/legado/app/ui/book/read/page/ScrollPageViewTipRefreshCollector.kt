/*
 * Ignores the emitted value and increments a Compose int state by one, so each emission counts as
 * one tick.
 */
package io.legado.app.ui.book.read.page

class ScrollPageViewTipRefreshCollector<T>(
    private val tipRefreshTick: androidx.compose.runtime.MutableIntState
) : kotlinx.coroutines.flow.FlowCollector<T> {
    override suspend fun emit(value: T) {
        tipRefreshTick.intValue = tipRefreshTick.intValue + 1
    }
}
