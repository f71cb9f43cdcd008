/*
 * Pushes an outside value into the field state through the adapter.
 */
package io.legado.app.ui.compose.component

import androidx.compose.foundation.text.input.TextFieldState

internal fun <T> syncTextFieldValue(
    adapter: AppTextFieldValueAdapter<T>,
    state: TextFieldState,
    value: T,
) {
    adapter.syncInto(state, value)
}
