/*
 * Copies each battery level into _batteryLevel as is, with no range check or filtering.
 */
package io.legado.app.ui.book.read

import kotlinx.coroutines.flow.FlowCollector

class BatteryLevelCollector(private val model: ReaderScreenModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        model._batteryLevel.value = value
    }
}
