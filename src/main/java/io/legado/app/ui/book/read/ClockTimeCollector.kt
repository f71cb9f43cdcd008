/*
 * Each Unit tick carries no data; emit reads the system time and stores its time-of-day text in
 * _clockText.
 */
package io.legado.app.ui.book.read

import io.legado.app.utils.formatTimeOfDay
import io.legado.app.utils.systemCurrentTimeMillis

import kotlinx.coroutines.flow.FlowCollector

class ClockTimeCollector(private val model: ReaderScreenModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        model._clockText.value = systemCurrentTimeMillis().formatTimeOfDay()
    }
}
