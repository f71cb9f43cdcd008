/*
 * Sits between an upstream Boolean flow and a downstream collector, in the emitting coroutine: a
 * true value returns at once without emitting, and a false value goes downstream, suspending until
 * it finishes.
 */
package io.legado.app.ui.book.read.page

import kotlinx.coroutines.flow.FlowCollector

/** Forwards only false emissions from the wrapped boolean flow. */
internal class BooleanFilterCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) downstream.emit(value)
    }
}
