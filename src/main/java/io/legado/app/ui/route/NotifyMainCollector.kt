/*
 * Counts emissions on a flow by bumping the shared integer state once per value.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Increments [coverConfigTick] for every `notifyMain` emission.
 */
internal class NotifyMainCollector<T>(
    private val coverConfigTick: MutableIntState
) : FlowCollector<T> {
    /**
     * The emitted value is ignored; only the fact that an emission arrived matters.
     */
    override suspend fun emit(value: T) {
        coverConfigTick.intValue++
    }
}
