/*
 * Suspends while watching the field's state: snapshotFlow re-reads it through the adapter on each
 * snapshot change, and every new value that differs from the current one goes to the change
 * callback.
 */
package io.legado.app.ui.compose.component

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow

internal suspend fun <T> collectTextFieldValue(
    adapter: AppTextFieldValueAdapter<T>,
    state: TextFieldState,
    currentValue: State<T>,
    currentOnValueChange: State<(T) -> Unit>,
) {
    snapshotFlow { adapter.read(state) }.collect(
        TextFieldValueCollector(
            currentValue = currentValue,
            currentOnValueChange = currentOnValueChange,
        )
    )
}
