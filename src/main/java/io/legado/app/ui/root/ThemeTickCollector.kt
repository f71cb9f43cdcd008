/*
 * Increments a Compose int state per emission, e.g. 3 to 4, so readers of it recompose.
 */
package io.legado.app.ui.root

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

private class ThemeTickCollector(
    private val themeTick: MutableIntState,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        themeTick.intValue = themeTick.intValue + 1
    }
}
