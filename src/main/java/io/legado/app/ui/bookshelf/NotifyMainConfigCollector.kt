/*
 * Counts emissions: each value bumps configTick by one, whatever it holds, so readers of that
 * state see a change.
 */
package io.legado.app.ui.bookshelf

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

internal class NotifyMainConfigCollector<T>(
    private val configTick: MutableIntState
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        configTick.intValue += 1
    }
}
