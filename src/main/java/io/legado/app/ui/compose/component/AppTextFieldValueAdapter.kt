/*
 * Converts between a value of type T and the text field's state and displayed text.
 */
package io.legado.app.ui.compose.component

import androidx.compose.foundation.text.input.TextFieldState

internal interface AppTextFieldValueAdapter<T> {
    fun initialState(value: T): TextFieldState
    fun read(state: TextFieldState): T
    fun syncInto(state: TextFieldState, value: T)
    fun displayText(value: T): String
}
