/*
 * Adapts a plain String to a TextFieldState. The string is both the stored value and the displayed
 * text.
 */
package io.legado.app.ui.compose.component

import androidx.compose.foundation.text.input.TextFieldState

internal object StringValueAdapter : AppTextFieldValueAdapter<String> {
    override fun initialState(value: String): TextFieldState {
        return TextFieldState(value)
    }

    override fun read(state: TextFieldState): String {
        return state.text.toString()
    }

    override fun displayText(value: String): String {
        return value
    }

    override fun syncInto(state: TextFieldState, value: String) {
        // Skips the edit when the field already holds this text, so syncing an unchanged value
        // does not touch the state.
        if (state.text.toString() != value) {
            state.edit {
                replace(0, length, value)
            }
        }
    }
}
