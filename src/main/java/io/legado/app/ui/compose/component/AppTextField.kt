/*
 * Text fields: a state-based BasicTextField kept in sync with a caller-held String or
 * TextFieldValue through an AppTextFieldValueAdapter, drawn as an underlined Material field in
 * theme colours. Single-line fields pass Up/Down on as focus moves.
 */
package io.legado.app.ui.compose.component

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.OutputTransformation
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import io.legado.app.ui.compose.theme.AppTheme

/**
 * On a transparent background, focus is shown in the accent colour and the unfocused state in a
 * dimmed secondary colour.
 */
@Composable
fun appTextFieldColors(): TextFieldColors {
    val c = AppTheme.colors
    return TextFieldDefaults.textFieldColors(
        textColor = c.primaryText, backgroundColor = Color.Transparent, cursorColor = c.accent,
        focusedIndicatorColor = c.accent, unfocusedIndicatorColor = c.secondaryText.copy(alpha = 0.4f),
        focusedLabelColor = c.accent, unfocusedLabelColor = c.secondaryText, placeholderColor = c.secondaryText,
    )
}

/**
 * An empty label or placeholder is treated as absent. A given contentPadding wins; otherwise the
 * padding depends on whether there is a label, with 4dp at the start and end.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun AppDecorationBox(
    value: String,
    innerTextField: @Composable () -> Unit,
    enabled: Boolean,
    singleLine: Boolean,
    visualTransformation: VisualTransformation,
    interactionSource: MutableInteractionSource,
    isError: Boolean,
    label: String?,
    placeholder: String?,
    leadingIcon: @Composable (() -> Unit)?,
    trailingIcon: @Composable (() -> Unit)?,
    colors: TextFieldColors,
    contentPadding: PaddingValues? = null,
) {
    TextFieldDefaults.TextFieldDecorationBox(
        value = value,
        innerTextField = innerTextField,
        enabled = enabled,
        singleLine = singleLine,
        visualTransformation = visualTransformation,
        interactionSource = interactionSource,
        isError = isError,
        label = label?.takeIf { it.isNotEmpty() }?.let { { Text(it) } },
        placeholder = placeholder?.takeIf { it.isNotEmpty() }?.let { { Text(it) } },
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        colors = colors,
        contentPadding = contentPadding ?: if (label.isNullOrEmpty()) TextFieldDefaults.textFieldWithoutLabelPadding(start = 4.dp, end = 4.dp)
        else TextFieldDefaults.textFieldWithLabelPadding(start = 4.dp, end = 4.dp),
    )
}

/**
 * Carries both text and selection between a caller's TextFieldValue and the field's
 * TextFieldState.
 */
private object TextFieldValueAdapter : AppTextFieldValueAdapter<TextFieldValue> {
    override fun initialState(value: TextFieldValue) = TextFieldState(value.text, value.selection)
    override fun read(state: TextFieldState) = TextFieldValue(state.text.toString(), state.selection)
    override fun displayText(value: TextFieldValue) = value.text
    /**
     * Edits only when the text or selection differs, so a value already in sync causes no edit.
     */
    override fun syncInto(state: TextFieldState, value: TextFieldValue) {
        if (state.text.toString() != value.text || state.selection != value.selection) {
            state.edit {
                // A change that only moves the selection keeps the content untouched.
                if (toString() != value.text) replace(0, length, value.text)
                // The selection is clamped to the new length: TextRange(10) applied to "abcd"
                // becomes 4..4.
                selection = TextRange(value.selection.start.coerceIn(0, length), value.selection.end.coerceIn(0, length))
            }
        }
    }
}

/**
 * The remembered TextFieldState backs the BasicTextField. Two effects link it with the caller's
 * value: one pushes new values in, and the other collects changes out.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun <T> AdaptedTextField(
    adapter: AppTextFieldValueAdapter<T>,
    value: T,
    onValueChange: (T) -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    label: String?,
    placeholder: String?,
    singleLine: Boolean,
    textStyle: TextStyle,
    keyboardOptions: KeyboardOptions,
    visualTransformation: VisualTransformation,
    trailingIcon: @Composable (() -> Unit)?,
) {
    // The state is built only from the first value, because remember has no key. Later values
    // reach it through the effect below.
    val state = remember { adapter.initialState(value) }
    // Restarts for each new caller value.
    LaunchedEffect(value) { syncTextFieldValue(adapter, state, value) }
    // These holders let the long-running collector below see the latest value and callback without
    // restarting.
    val currentValue = rememberUpdatedState(value)
    val currentOnValueChange = rememberUpdatedState(onValueChange)
    // Keyed on the state, so the collector runs for as long as the state lives.
    LaunchedEffect(state) { collectTextFieldValue(adapter, state, currentValue, currentOnValueChange) }
    val colors = appTextFieldColors()
    val interaction = remember { MutableInteractionSource() }
    val focusManager = LocalFocusManager.current
    val guard = remember { SingleLineVerticalKeyGuard() }
    // The caller's style is merged over the local style, and the colour falls back to primaryText
    // when neither sets one.
    val style = LocalTextStyle.current.merge(textStyle).let { it.copy(color = it.color.takeOrElse { AppTheme.colors.primaryText }) }
    // The key handler consumes a key only when the field is single-line, the guard accepts the key
    // and moveFocus succeeds; otherwise the event passes on. Up moves focus up, and any other
    // accepted key moves it down. The mask changes only what is shown: "abc" displays as "•••"
    // while the state keeps "abc".
    BasicTextField(
        state = state,
        modifier = modifier
            .onPreviewKeyEvent { e ->
                singleLine && guard(e) && focusManager.moveFocus(if (e.key == Key.DirectionUp) FocusDirection.Up else FocusDirection.Down)
            }
            .then(with(TextFieldDefaults) { Modifier.indicatorLine(enabled, false, interaction, colors) }),
        enabled = enabled,
        textStyle = style,
        keyboardOptions = keyboardOptions,
        lineLimits = if (singleLine) TextFieldLineLimits.SingleLine else TextFieldLineLimits.Default,
        interactionSource = interaction,
        cursorBrush = SolidColor(AppTheme.colors.accent),
        // A state-based field takes no VisualTransformation; any given one masks the text.
        outputTransformation = if (visualTransformation == VisualTransformation.None) null
        else OutputTransformation { replace(0, length, "•".repeat(length)) },
        decorator = AppTextFieldDecorator(
            adapter, value, enabled, singleLine, visualTransformation, interaction, false,
            label, placeholder, null, trailingIcon, colors,
        ),
    )
}

/**
 * Overload for String values, with the full set of options.
 */
@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: String? = null,
    placeholder: String? = null,
    singleLine: Boolean = false,
    textStyle: TextStyle = TextStyle.Default,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: @Composable (() -> Unit)? = null,
) = AdaptedTextField(StringValueAdapter, value, onValueChange, modifier, enabled, label, placeholder, singleLine,
    textStyle, keyboardOptions, visualTransformation, trailingIcon)

/**
 * Overload for TextFieldValue: always enabled, with no placeholder, masking or trailing icon.
 */
@Composable
fun AppTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    singleLine: Boolean = false,
    textStyle: TextStyle = TextStyle.Default,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) = AdaptedTextField(TextFieldValueAdapter, value, onValueChange, modifier, true, label, null, singleLine,
    textStyle, keyboardOptions, VisualTransformation.None, null)

/**
 * Forwards to the String AppTextField with its defaults for enabled, placeholder, style and
 * keyboard options.
 */
@Composable
fun AppUnderlineTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    singleLine: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) = AppTextField(value, onValueChange, modifier, label = label, singleLine = singleLine,
    visualTransformation = visualTransformation)
