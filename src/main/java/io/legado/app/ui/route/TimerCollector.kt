/*
 * Copies each emitted timer value into a Compose integer state.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

class TimerCollector(
    private val timer: MutableIntState,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        timer.intValue = value
    }
}
