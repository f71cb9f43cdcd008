/*
 * Hands each emitted value to the latest change callback held in State.
 */
package io.legado.app.ui.compose.component

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class TextFieldValueCollector<T>(
    private val currentValue: State<T>,
    private val currentOnValueChange: State<(T) -> Unit>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Equal values are dropped so a synced value is not echoed back.
        if (value == currentValue.value) return
        currentOnValueChange.value(value)
    }
}
