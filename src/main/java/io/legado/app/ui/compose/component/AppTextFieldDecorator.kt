/*
 * Supplies the text field's decoration from settings fixed at construction. It draws no editable
 * text itself: innerTextField is passed through to AppDecorationBox unchanged. The value handed to
 * the box comes from the adapter's displayText of the held value, not from the live field state.
 */
package io.legado.app.ui.compose.component

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.material.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.VisualTransformation

/**
 * All settings are read-only, so any change to them needs a new decorator instance.
 */
internal class AppTextFieldDecorator<T>(
    private val adapter: AppTextFieldValueAdapter<T>,
    private val value: T,
    private val enabled: Boolean,
    private val singleLine: Boolean,
    private val visualTransformation: VisualTransformation,
    private val interactionSource: MutableInteractionSource,
    private val isError: Boolean,
    private val label: String?,
    private val placeholder: String?,
    private val leadingIcon: @Composable (() -> Unit)?,
    private val trailingIcon: @Composable (() -> Unit)?,
    private val colors: TextFieldColors,
) : TextFieldDecorator {
    @Composable
    override fun Decoration(innerTextField: @Composable () -> Unit) {
        AppDecorationBox(
            value = adapter.displayText(value),
            innerTextField = innerTextField,
            enabled = enabled,
            singleLine = singleLine,
            visualTransformation = visualTransformation,
            interactionSource = interactionSource,
            isError = isError,
            label = label,
            placeholder = placeholder,
            leadingIcon = leadingIcon,
            trailingIcon = trailingIcon,
            colors = colors,
        )
    }
}
