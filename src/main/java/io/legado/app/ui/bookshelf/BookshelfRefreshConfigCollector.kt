/*
 * Turns every emitted value into a one-step increment of configTick; the value itself is ignored.
 */
package io.legado.app.ui.bookshelf

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

internal class BookshelfRefreshConfigCollector<T>(
    private val configTick: MutableIntState
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        configTick.intValue += 1
    }
}
